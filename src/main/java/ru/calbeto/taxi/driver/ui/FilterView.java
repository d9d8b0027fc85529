/*
 * Shows a filter list of type 10 backed by server table 87, with two special entries: an all entry
 * (allCode) and a second entry (secondCode). activate and deactivate switch between them through
 * selectFilter, which edits the shown entries or, for the all entry, reloads them from table 87,
 * and then records the choice in mode. addItem uses mode and the placeholder prepared by
 * selectFilter to decide what enters the list, and getDisplayItems reorders a copy of the list for
 * display according to activated.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.cache.RecordTable;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.cache.TableStorage;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * allCode and secondCode are special entries. Which one leads the list and which is dropped
 * depends on activated and mode.
 */
public class FilterView extends ItemListView
{
    /**
     * Both codes are public and are read on every call, so changing them changes which entries
     * selectFilter, addItem and getDisplayItems treat as special.
     */
    public int allCode = 50;
    public int secondCode = 33;
    public String filter = "";

    public FilterView(String label, Hashtable resourceMap)
    {
        super(false, -1, "", null, null, 0, null, resourceMap, "", 0, (short) 87, ServerConfig.getInstance().table87Hash, (short) 0, 0, false, false, (byte) 0);        
        type = 10;
    }

    @Override
    public void stop()
    {
        // A repeated stop after destruction returns before logging, setting closed or calling the
        // superclass.
        if (isDestroyed())
        {
            return;
        }
        if (AppConfig.isDebug())
        {
            Logger.logDebug("Уничтожили AppView_Taxometer");
        }
        closed = true;
        super.stop();
    }

    public void selectFilter(Context context, Integer selectedCode)
    {
        // Runs first so that, when the all entry is chosen, labels exists and already holds its
        // text before any lookup below; for any other code it does nothing.
        ensureLabel(context, selectedCode);
        if (shown != null)
        {
            if (selectedCode.intValue() == secondCode)
            {
                // Scans from the end and removes only the last entry with secondCode; earlier
                // duplicates stay in the list.
                for (int i = shown.size() - 1; i >= 0; i--)
                {
                    ListEntry entry = (ListEntry) shown.elementAt(i);
                    if (entry.id == secondCode)
                    {
                        shown.removeElementAt(i);
                        break;
                    }
                }
                // After the removal the all entry must lead. It is inserted at index 0 when the
                // list is empty or starts with something else, so a list already headed by it
                // gains no second copy.
                if (shown.size() == 0)
                {
                    ensureLabel(context, allCode);
                    // Uses the label from labels when present and otherwise asks ResourceStore for
                    // the code's text; ensureLabel has just made labels non-null.
                    ListEntry item = new ListEntry(allCode, labels.containsKey(Integer.valueOf(allCode)) ? (String) labels.get(Integer.valueOf(allCode)) : ResourceStore.getStringForCode(context, allCode), 0);
                    shown.insertElementAt(item, 0);
                }
                else if (((ListEntry) shown.elementAt(0)).id != allCode)
                {
                    ensureLabel(context, allCode);
                    ListEntry item = new ListEntry(allCode, labels.containsKey(Integer.valueOf(allCode)) ? (String) labels.get(Integer.valueOf(allCode)) : ResourceStore.getStringForCode(context, allCode), 0);
                    shown.insertElementAt(item, 0);
                }
            }
            else if (selectedCode.intValue() == allCode)
            {
                // mode is set before the rows are added, so any addItem call during the reload
                // sees allCode and passes entries straight to the superclass.
                mode = allCode;
                shown.clear();
                RecordTable agents = TableStorage.getInstance().getTable(87);
                // A missing table, null rows or zero rows leave the list empty after the clear.
                if (agents != null && agents.rows != null && agents.rows.size() > 0)
                {
                    Enumeration records = agents.rows.elements();
                    while (records.hasMoreElements())
                    {
                        Record row = (Record) records.nextElement();
                        // Each row name must be a decimal integer, otherwise parseInt throws
                        // NumberFormatException and mode is not updated to the selected code.
                        addEntry(true, Integer.parseInt(row.name), row.text, row.number);
                    }
                }
            }
        }
        else if (selectedCode.intValue() == secondCode)
        {
            // With no shown list yet, the all entry is only kept as placeholder, and addItem puts
            // it first once entries start arriving.
            ensureLabel(context, allCode);
            placeholder = new ListEntry(allCode, labels.containsKey(Integer.valueOf(allCode)) ? (String) labels.get(Integer.valueOf(allCode)) : ResourceStore.getStringForCode(context, allCode), 0);
        }
        // Runs for every code, including codes that match neither special entry and change nothing
        // else.
        mode = selectedCode;
    }

    @Override
    protected void addItem(ListEntry entry)
    {
        // The placeholder goes in only while the list is empty, so it ends up first. It is added
        // even when the incoming entry is then dropped below.
        if (shown != null && shown.size() == 0 && mode == secondCode && placeholder != null)
        {
            shown.add(placeholder);
        }
        // In second mode, entries that carry secondCode itself are discarded.
        if (mode == secondCode && entry.id == secondCode)
        {
            return;
        }
        super.addItem(entry);
    }

    public void ensureLabel(Context context, Integer codeId)
    {
        // Only the all entry gets a default label (resource 151); other codes are left alone.
        if (codeId.intValue() == allCode)
        {
            if (labels != null)
            {
                // A label already in the map is kept and not overwritten by the default.
                if (!labels.containsKey(codeId))
                {
                    labels.put(codeId, ResourceStore.getString(context, (short) 151));
                }
            }
            else
            {
                // A null map is replaced by a LabelCache seeded with the same default text for
                // this code.
                labels = new LabelCache(this, codeId, context);
            }
        }
    }

    public void setFilter(String value)
    {
        filter = value;
    }

    @Override
    public Vector getDisplayItems(Context context)
    {
        Vector result = super.getDisplayItems(context);
        // A null or empty result is returned unchanged, without a leading entry or an appended
        // secondCode entry.
        if (result == null || result.size() == 0)
        {
            return result;
        }
        // while inactive, code 18 leads the list and the second code is appended
        int codeA = activated ? allCode : 18;
        int codeB = activated ? secondCode : allCode;
        ListEntry first = (ListEntry) result.elementAt(0);
        // This can only happen while inactive, because when active codeA equals allCode. A leading
        // all entry is removed so that code 18 can take its place.
        if (first.id != codeA && first.id == allCode)
        {
            result.removeElementAt(0);
        }
        if (result.size() == 0 || ((ListEntry) result.elementAt(0)).id != codeA)
        {
            ensureLabel(context, codeA);
            // Code 18 takes its text from ResourceStore, and the all entry takes its text from
            // labels, which ensureLabel has just filled.
            ListEntry item = new ListEntry(codeA, codeA == 18 ? ResourceStore.getStringForCode(context, codeA) : (String) labels.get(Integer.valueOf(codeA)), 0);
            result.insertElementAt(item, 0);
        }
        if (codeA == 18)
        {
            boolean found = false;
            for (int j = 0; j < result.size(); j++)
            {
                ListEntry existing = (ListEntry) result.elementAt(j);
                if (existing.id == secondCode)
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                ListEntry item = new ListEntry(secondCode, ResourceStore.getStringForCode(context, secondCode), 0);
                result.add(item);
            }
        }
        // Removes only the last entry with codeB. Example while inactive: [50, 7, 9] becomes [18,
        // 7, 9, 33], and no 50 is left to remove. Example while active: [7, 33, 9] becomes [50, 7,
        // 33, 9], then the last 33 is removed, giving [50, 7, 9].
        if (codeB != 0)
        {
            for (int j = result.size() - 1; j >= 0; j--)
            {
                ListEntry current = (ListEntry) result.elementAt(j);
                if (current.id == codeB)
                {
                    result.removeElementAt(j);
                    break;
                }
            }
        }
        return result;
    }  
    /**
     * Built by selectFilter when the second entry is chosen before any list exists; nothing here
     * resets it afterwards.
     */
    ListEntry placeholder;
    /**
     * Set to true by stop when the view is torn down.
     */
    boolean closed;

    public final void activate(Context context)
    {
        if (!activated)
        {
            try
            {
                selectFilter(context, secondCode);
            }
            finally
            {
                // activated is set even if selectFilter throws, so a failed switch is not retried on
                // the next call.
                activated = true;
            }
        }
    }

    public final void deactivate(Context context)
    {
        if (activated)
        {
            try
            {
                selectFilter(context, allCode);
            }
            finally
            {
                // activated is cleared even if selectFilter throws, for the same reason as in
                // activate.
                activated = false;
            }
        }
    }  

    @Override
    public boolean hasSeparators()
    {
        return false;
    }

    public boolean activated;
    /**
     * Starts at 0, which matches neither special code, so addItem passes every entry through until
     * selectFilter runs.
     */
    public int mode;
}
