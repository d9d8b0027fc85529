/*
 * A pricing list entry: getLayoutId names the row layout to inflate, createHolder wraps that view
 * in the holder that binds it, and getText gives the text the plain holder shows.
 */
package ru.calbeto.taxi.driver.ui.pricing;

import android.content.Context;
import android.view.View;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class PricingItem {

    int layoutId = 0;
    String text = "";

    public PricingItem() {
        this.layoutId = 0;
    }

    public PricingItem(String text) {
        this(text, 0);
    }

    public PricingItem(String text, int layoutId){
        this();
        this.text = text;
        this.layoutId = layoutId;
    }

    /**
     * Subclasses that use their own layout override this together with createHolder.
     */
    public int getLayoutId(){
        return R.layout.list_item_pricing;
    }

    public String getText(Context context){
        return text;
    }

    public PricingHolder createHolder(View v){
        return new PricingTextHolder(v);
    }

}
