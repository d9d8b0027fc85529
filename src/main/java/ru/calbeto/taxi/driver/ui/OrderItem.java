/*
 * Order card list item of type 1 that can carry a Vector of TimerRecord stops besides its ordinary
 * items. On the first call, getItemsList appends one StopItem per stop to the list returned by the
 * superclass and also keeps each one in wrappers; the built flag stops later calls from appending
 * again. The class also holds a note, a description, a selected flag and two display flags, each
 * set by its own setter.
 */
package ru.calbeto.taxi.driver.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderItem extends ItemListView
{

    public OrderItem(int id, byte kind, int level, String label, Vector nestedItems, Vector stops, String subtitle, Hashtable resourceMap, Vector includedIds, int defaultId, Vector extraIds, boolean multiSelect)
    {
        super(id, kind, level, label, nestedItems, subtitle, resourceMap, includedIds, defaultId, extraIds, multiSelect);
        built = false;
        wrappers = new Vector();
        note = "";
        description = "";
        type = 1;
        // stops may be null; getItemsList then adds nothing.
        timers = stops;
    }

    String note;
    public String description;
    boolean built;
    Vector wrappers;
    Vector timers;
    
    public String getNote()
    {
        return note;
    }

    public void setNote(String value)
    {
        note = value;
    }
    boolean selected2;
    public OrderItem(String name, Vector items, Vector stops, Hashtable resourceMap, Vector includedIds, Vector extraIds)
    {
        // The id is -1, with no subtitle and no multi-select.
        this(-1, (byte) 0, 0, name, items, stops, "", resourceMap, includedIds, 0, extraIds, false);
    }

    public OrderItem(boolean sortable, int id, String label, Vector items, Vector stops, Vector includedIds, int defaultId, Vector extraIds, Hashtable resourceMap, String subtitle, int level,
            short firstTableId, int firstTableHash,
            short secondTableId, int secondTableHash,
            boolean autoFilter, boolean hideEmpty, byte kind)
    {
        super(sortable, id, label, items, includedIds, defaultId, extraIds, resourceMap, subtitle, level,
                firstTableId, firstTableHash, secondTableId, secondTableHash,
                autoFilter, hideEmpty, kind);
        // This constructor leaves built false and note and description null, not the empty strings
        // that the other constructor sets.
        type = 1;
        wrappers = new Vector();
        this.timers = stops;
    }

    public static OrderItem newOrder(String name, String content)
    {
        // Items come from ContentRows over the given content and the included ids from
        // DefaultCodes; the id here is 0, not -1.
        return new OrderItem(0, (byte) 0, 0, name, new ContentRows(content), null, "", null, new DefaultCodes(), 0, null, false);
    }
    
    public OrderItem(String name, String value, Vector includedIds, Vector extraIds)
    {
        // The single value is wrapped as ValueRows, with no stops and no resource map.
        this(name, new ValueRows(value), null, null, includedIds, extraIds);
    }

    public void setSelected(boolean value)
    {
        selected2 = value;
    }

    boolean showAddress;
    boolean waitMode;

    /** The card shows the order's address (the took and on-way screens). */
    public void setShowAddress(boolean value)
    {
        showAddress = value;
    }

    /** The card is the screen of waiting for the client. */
    public void setWaitMode(boolean value)
    {
        waitMode = value;
    }

    /**
     * synchronized so two threads cannot both see built as false and append the stops twice.
     */
    @Override
    public synchronized Vector getItemsList()
    {
        Vector original = super.getItemsList();
        if (built)
        {
            return original;
        }
        if (timers == null || timers.size() <= 0)
        {
            // An absent or empty stop list still marks the list as built, so it is not checked
            // again even if timers changes later.
            built = true;
            return original;
        }
        // wrap each timer record once as a list entry
        Enumeration e = timers.elements();
        while (e.hasMoreElements())
        {
            // Every element must be a TimerRecord, or the cast throws ClassCastException.
            TimerRecord record = (TimerRecord) e.nextElement();
            StopItem stop = new StopItem(record);
            // Stops are appended after the entries the superclass already returned.
            original.add(stop);
            wrappers.add(stop);
        }
        built = true;
        return original;
    }
}
