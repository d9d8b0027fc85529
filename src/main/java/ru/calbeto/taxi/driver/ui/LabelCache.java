/*
 * Hashtable that FilterView uses as its labels map when none exists, seeded at construction with
 * the given key mapped to resource string 151.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import java.util.Hashtable;

import ru.calbeto.taxi.driver.cache.ResourceStore;

class LabelCache extends Hashtable
{
    final FilterView owner;
    final Integer key;
    final Context context;

    LabelCache(FilterView owner, Integer key, Context context)
    {
        super();
        
        this.owner = owner;
        this.key = key;
        this.context = context;
        
        this.put(this.key, ResourceStore.getString(this.context, (short) 151));
    }
}
