/*
 * One-element Vector holding a ListItem with an empty first argument and the owner's clientName as
 * it stands at construction.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

import ru.calbeto.taxi.driver.ui.ListItem;

class TitleItemList extends Vector {
    final TaxometerManager owner;

    TitleItemList(TaxometerManager taxometer) {
        owner = taxometer;
        add(new ListItem("", owner.clientName));
    }
}
