/*
 * Two-choice list item of type 6 that holds a caption and two labels, each paired with a click
 * listener.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;
import android.view.View;

import java.util.Vector;

public class ChoiceItem extends ItemListView
{

    public ChoiceItem(String name, String title, String labelA, View.OnClickListener actionA, String labelB, View.OnClickListener actionB)
    {
        super(0, (byte) 0, 0, name, null, "", null, null, 0, null, false);
        type = 6;
        caption = title;
        firstLabel = labelA;
        firstAction = actionA;
        secondLabel = labelB;
        secondAction = actionB;
        choices = new Vector();
        // The choices are stored once as ListEntry rows with ids -1 and -2, first label first, and
        // createItems returns that same Vector on every call without using its context.
        choices.add(new ListEntry(-1, labelA, 0));
        choices.add(new ListEntry(-2, labelB, 0));
    }
    public String caption;
    public View.OnClickListener firstAction;
    public String firstLabel;
    public String secondLabel;
    public View.OnClickListener secondAction;
    Vector choices;

    @Override
    public Vector createItems(Context context)
    {
        return choices;
    }
}
