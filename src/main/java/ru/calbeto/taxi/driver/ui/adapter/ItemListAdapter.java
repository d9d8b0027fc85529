/*
 * Displays a list of ListRow objects, each of which picks its own layout and view type and binds
 * its data into a view. getView inflates a row's layout only when no recycled view is passed in,
 * keeps that view in an ItemViewHolder tag, and calls row.bindView on every call.
 */
package ru.calbeto.taxi.driver.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.calbeto.taxi.driver.ui.ListRow;
import ru.calbeto.taxi.driver.ui.ViewTypes;

public class ItemListAdapter extends BaseAdapter{

    List items;
    LayoutInflater inflater;
    
    public ItemListAdapter(LayoutInflater inflater, List items)
    {
        this.inflater = inflater;
        this.items = items;
    }
    
    @Override
    public int getCount() 
    {   
        return items.size();
    }

    @Override
    public Object getItem(int k) 
    {
        return items.get(k);
    }

    @Override
    public long getItemId(int k) 
    {
        return k;
    }

    @Override
    public int getItemViewType(int position) 
    {   
        // BaseAdapter requires values from 0 to getViewTypeCount() - 1; matching types are what
        // give a recycled view the row's layout.
        return ((ListRow)getItem( position)).getViewType();
    }

    @Override
    public View getView(int position, View cView, ViewGroup parent) 
    {
        getItemViewType(position);
        ListRow row = (ListRow)getItem(position);
        // A recycled view is reused without checking its layout.
        if (cView == null) {
            ItemViewHolder holder = new ItemViewHolder(this); 
            cView = inflater.inflate(row.getLayoutId(), parent, false);
            holder.view = cView;
            cView.setTag(holder);
        }
        row.bindView(((ItemViewHolder)cView.getTag()).view);
        return cView;
    }

    @Override
    public int getViewTypeCount() 
    {   
        return ViewTypes.getViewTypeCount();
    }
}
