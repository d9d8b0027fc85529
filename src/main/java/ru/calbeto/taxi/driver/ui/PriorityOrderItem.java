package ru.calbeto.taxi.driver.ui;

import java.util.Vector;

public class PriorityOrderItem extends OrderItem
{
    /**
     * false for a one-off item, such as the confirmation of command 37.
     */
    public boolean repeatable = true;

    public PriorityOrderItem(String title, Vector items, short firstTableId, int firstTableHash, short secondTableId, int secondTableHash)
    {
        // No stops are passed, so getItemsList returns only the base items. The item uses type 5
        // with multi-select on.
        super(false, 0, title, items, null, null, 0, null, null, "", 0, firstTableId, firstTableHash, secondTableId, secondTableHash, false, false, (byte) 0);
        type = 5;
        multiSelect = true;
    }

}
