/*
 * Binds a list to rows of the list_item_text layout, showing each item's toString() text in the
 * id_lit_text view.
 */
package ru.calbeto.taxi.driver.ui.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class TextListAdapter extends ArrayAdapter
{
	public TextListAdapter(Context ctx, List items)
	{
		super(ctx, R.layout.list_item_text, R.id.id_lit_text, items);
	}
}
