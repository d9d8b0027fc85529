package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import java.util.Hashtable;

import ru.calbeto.taxi.driver.cache.ResourceStore;

class ResourceMap extends Hashtable
{
    final Context context;
    
    ResourceMap(Context context)
    {
        super();
        
        this.context = context;
        // Pre-fills the label for code 50, which FormSection includes among its commands.
        put(Integer.valueOf(50), ResourceStore.getString(this.context, (short)193));
    }
}
