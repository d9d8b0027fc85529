/*
 * List entry that wraps one TimerRecord stop plus the View drawn for it; key, title and subtitle
 * start empty.
 */
package ru.calbeto.taxi.driver.ui;

import android.view.View;

public class StopItem extends ListItem
{

    public StopItem(TimerRecord timer)
    {
        source = timer;
    }
    TimerRecord source;
    public void setItemView(View view)
    {
        itemView = view;
    }
    public View itemView;

    public TimerRecord getSource()
    {
        return source;
    }
}
