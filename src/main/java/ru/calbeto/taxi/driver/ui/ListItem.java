/*
 * Plain list entry holding a key, title and subtitle, an amount, a rate, two counters, a sort
 * order, a position and its attached View. countFor picks a counter by type: 0 chooses the primary
 * count and any other value chooses the secondary. addCount changes only the primary count, and
 * toString yields the title.
 */
package ru.calbeto.taxi.driver.ui;

import android.view.View;

public class ListItem
{

    String key;
    public String title;
    String subtitle;
    double amount;
    double rate;
    int primaryCount;
    int secondaryCount;
    int sortOrder;
    public int position;
    public View view;
    int extra;

    public ListItem(String code, String label, int primary)
    {
        this(code, label);
        this.primaryCount = primary;
    }

    public ListItem(String key, String title, String description, int primaryCount)
    {
        this(key, title, primaryCount);        
        subtitle = description;
    }

    /**
     * For subclasses: key, title and subtitle start as empty strings rather than null.
     */
    protected ListItem()
    {
        subtitle = "";
        title = "";
        key = "";
    }

    /**
     * Leaves subtitle null; of the public constructors, only the four-argument one sets it.
     */
    public ListItem(String id, String name)
    {
        key = id;
        title = name;
    }

    public String getKey()
    {
        return key;
    }

    public void setAmount(double amount)
    {
        this.amount = amount;
    }

    public void setSortOrder(int value)
    {
        sortOrder = value;
    }

    public final int countFor(int type)
    {
        return type == 0 ? primaryCount : secondaryCount;
    }

    public String getTitle()
    {
        return title;
    }

    public void setRate(double value)
    {
        rate = value;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public final void addCount(int delta)
    {
        primaryCount += delta;
    }

    public int getPosition()
    {
        return position;
    }

    public void setExtra(int value)
    {
        extra = value;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    @Override
    public String toString()
    {
        // A null title prints as "null".
        return String.format("%s", title);
    }
}
