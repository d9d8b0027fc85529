/*
 * Base for pricing row holders: it keeps the row view, and each subclass fills that view from an
 * item in bind.
 */
package ru.calbeto.taxi.driver.ui.pricing;

import android.content.Context;
import android.view.View;

/**
 * View holder of one pricing row; PricingAdapter keeps it as the row view's tag and binds it to
 * the row's item.
 */
public abstract class PricingHolder {
    public View view;

    public PricingHolder(View v) {
        this.view = v;
    }

    public abstract void bind(Context context, PricingItem item);
}
