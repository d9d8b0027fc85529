/*
 * Holds the views that CustomizingListAdapter.getView finds for one row, cached there per
 * position; fields whose id was zero stay null, and a timer row fills only itemView.
 */
package ru.calbeto.taxi.driver.ui.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Держатель представлений элемента списка
 *
 */
public class ViewHolder 
{
    public View itemView;
    public TextView title;
    public TextView caption;
    public CheckBox checkBox;
    public ImageView icon;    
    final CustomizingListAdapter adapter;
    protected ViewHolder(CustomizingListAdapter adapter)
    {
        this.adapter = adapter;  
    }    
}
