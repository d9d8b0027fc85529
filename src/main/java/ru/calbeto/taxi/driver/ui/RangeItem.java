package ru.calbeto.taxi.driver.ui;

public class RangeItem extends ListItem
{

    /**
     * The start and end indexes are stored as given. No ordering between them is enforced.
     */
    public RangeItem(int startIndex, int endIndex)
    {
        super("", "", 0);
        start = startIndex;
        end = endIndex;
    }
    int start;
    int end;

    public int getStart()
    {
        return start;
    }

    public int getEnd()
    {
        return end;
    }
}
