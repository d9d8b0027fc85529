package ru.calbeto.taxi.driver.ui;

import java.util.Vector;

public class PriorityOrderItem extends OrderItem
{
    /**
     * false for a one-off item, such as the confirmation of command 37.
     */
    public boolean repeatable = true;

    public PriorityOrderItem(String id, Vector filterFields, short first, int weight1, short second, int weight2)
    {
        // No stops are passed, so getItemsList returns only the base items. The item uses type 5
        // with multi-select on.
        super(false, 0, id, filterFields, null, null, 0, null, null, "", 0, first, weight1, second, weight2, false, false, (byte) 0);
        type = 5;
        multiSelect = true;
    }

}
