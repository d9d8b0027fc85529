/*
 * One photo to take, made by start from a RecordEntry: its slot index, the entry's title used as
 * prompt header, and its subtitle as description.
 */
package ru.calbeto.taxi.driver.app;

class PhotoItem {
    final PhotoInspectionProcessor owner;
    public int index;
    public String title;
    public String description;

    public PhotoItem(PhotoInspectionProcessor owner, int index, String title, String description) {
        this.owner = owner;
        this.index = index;
        this.title = title;
        this.description = description;
    }
}
