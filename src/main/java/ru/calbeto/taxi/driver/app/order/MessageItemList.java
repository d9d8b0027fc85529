/*
 * One-element Vector holding a ListItem with an empty first argument and, as its text, the owner's
 * orderRoute plus a newline, then resource string 106; when FormatUtils.isEmpty reports the route
 * empty, only the resource string is used.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.util.FormatUtils;

class MessageItemList extends Vector {
    final TaxometerManager owner;

    MessageItemList(TaxometerManager taxometer) {
        owner = taxometer;
        add(new ListItem("", (FormatUtils.isEmpty(owner.orderRoute) ? "" : owner.orderRoute + "\n") + ResourceStore.getString(owner.context, (short) 106)));
    }
}
