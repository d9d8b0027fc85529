/*
 * Single-row list for a photo prompt. The row label is the processor's currentIndex at
 * construction as text, so the first photo shows 0; the row text is the item description.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.taxi.driver.ui.ListItem;

class PhotoItemList extends Vector<ListItem> {
    final PhotoInspectionProcessor owner;
    final PhotoItem item;

    PhotoItemList(PhotoInspectionProcessor owner, PhotoItem item) {
        super();
        this.owner = owner;
        this.item = item;
        this.add(new ListItem("" + owner.currentIndex, item.description));
    }
}
