package ru.calbeto.taxi.driver.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OrderItem extends ItemListView
{

    /**
     * The type is set to 1 after the base constructor runs, so it replaces any type set there. The
     * stops vector is kept by reference and turned into list entries only on the first
     * getItemsList call.
     */
    public OrderItem(int id, byte kind, int subKind, String label, Vector nestedItems, Vector stops, String style, Hashtable resourceMap, Vector hiddenCodes, int codeCount, Vector extraCodes, boolean editable)
    {
        super(id, kind, subKind, label, nestedItems, style, resourceMap, hiddenCodes, codeCount, extraCodes, editable);
        built = false;
        wrappers = new Vector();
        note = "";
        description = "";
        type = 1;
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
    public OrderItem(String name, Vector rows, Vector nested, Hashtable resourceMap, Vector hiddenCodes, Vector extraCodes)
    {
        // The rows argument becomes the nested items and the nested argument becomes the stop
        // list. The id is -1, with no style and no editing.
        this(-1, (byte) 0, 0, name, rows, nested, "", resourceMap, hiddenCodes, 0, extraCodes, false);
    }

    public OrderItem(boolean locked, int id, String label, Vector items, Vector stops, Vector actions, int options, Vector hiddenCodes, Hashtable resourceMap, String style, int codeId,
            short firstTableId, int firstTableHash,
            short secondTableId, int secondTableHash,
            boolean canSend, boolean locked2, byte kind)
    {
        // The type is forced to 1 here as well. Stops are kept by reference.
        super(locked, id, label, items, actions, options, hiddenCodes, resourceMap, style, codeId,
                firstTableId, firstTableHash, secondTableId, secondTableHash,
                canSend, locked2, kind);
        type = 1;
        wrappers = new Vector();
        this.timers = stops;
    }

    /**
     * Unlike the name-based constructor, this uses id 0 and passes no stops.
     */
    public static OrderItem newOrder(String name, String content)
    {
        return new OrderItem(0, (byte) 0, 0, name, new ContentRows(content), null, "", null, new DefaultCodes(), 0, null, false);
    }
    
    public OrderItem(String style, String value, Vector codes, Vector actions)
    {
        this(style, new ValueRows(value), null, null, codes, actions);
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

    @Override
    public synchronized Vector getItemsList()
    {
        Vector original = super.getItemsList();
        if (built)
        {
            return original;
        }
        // A null or empty stop list still marks the item built, so later calls skip this check.
        if (timers == null || timers.size() <= 0)
        {
            built = true;
            return original;
        }
        // wrap each timer record once as a list entry
        Enumeration e = timers.elements();
        while (e.hasMoreElements())
        {
            TimerRecord record = (TimerRecord) e.nextElement();
            StopItem stop = new StopItem(record);
            original.add(stop);
            wrappers.add(stop);
        }
        built = true;
        return original;
    }
}
