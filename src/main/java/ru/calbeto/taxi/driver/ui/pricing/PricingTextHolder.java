/*
 * Binds a plain pricing row: the text view is found once when the holder is built, and each bind
 * sets it to the item's getText for the given context.
 */
package ru.calbeto.taxi.driver.ui.pricing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class PricingTextHolder extends PricingHolder {
    public TextView textView;

    public PricingTextHolder(View v) {
        super(v);
        textView = (TextView) v.findViewById(R.id.text_field_pricing);
    }

    @Override
    public void bind(Context context, PricingItem item) {
        textView.setText(item.getText(context));
    }
}
