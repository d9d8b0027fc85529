package ru.calbeto.taxi.driver.ui;

public class RangeItem extends ListItem
{

    /**
     * Stands for the rows of server table tableId until they arrive; hash is the one held for it.
     */
    public RangeItem(int tableId, int hash)
    {
        super("", "", 0);
        this.tableId = tableId;
        this.hash = hash;
    }
    int tableId;
    int hash;

    public int getTableId()
    {
        return tableId;
    }

    public int getHash()
    {
        return hash;
    }
}
