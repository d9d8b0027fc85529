/*
 * Adapts a list of PricingItem objects to list rows. Each item chooses its own row layout and
 * creates the holder that fills it. The list recycles rows by view type, so each item class gets
 * its own type and a reused row always fits the item it is given.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.calbeto.taxi.driver.ui.pricing.DistancePricingItem;
import ru.calbeto.taxi.driver.ui.pricing.PricingHolder;
import ru.calbeto.taxi.driver.ui.pricing.PricingItem;
import ru.calbeto.taxi.driver.ui.pricing.SingleTariffPricingItem;
import ru.calbeto.taxi.driver.ui.pricing.TariffPricingItem;

class PricingAdapter extends ArrayAdapter {
    Activity activity;
    int resource;
    int textFieldId;

    final PricingFragment owner;

    public PricingAdapter(PricingFragment owner, Activity activity, int itemLayoutId, int textFieldId, List lines) {
        super(activity, itemLayoutId, lines);
        this.owner = owner;
        this.activity = activity;
        resource = itemLayoutId;
        this.textFieldId = textFieldId;
    }

    @Override
    public int getItemViewType(int position) {
        // Maps item class to view type: distance gives 1, single tariff 2, tariff 3, and anything
        // else 0. The checks run in this order, so an item matching several classes takes the
        // first match.
        PricingItem pricingItem = (PricingItem) getItem(position);
        if (pricingItem instanceof DistancePricingItem) {
            return 1;
        }
        if (pricingItem instanceof SingleTariffPricingItem) {
            return 2;
        }
        return pricingItem instanceof TariffPricingItem ? 3 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed the largest value getItemViewType returns (3), or recycling by type breaks.
        return 4;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        PricingHolder pricingHolder;
        PricingItem pricingItem = (PricingItem) getItem(position);
        View rowView;
        if (view == null) {
            // A new row is inflated from the item's own layout, and its holder is kept in the view
            // tag for later reuse.
            rowView = activity.getLayoutInflater().inflate(pricingItem.getLayoutId(), null, true);
            pricingHolder = pricingItem.createHolder(rowView);
            rowView.setTag(pricingHolder);
        } else {
            rowView = view;
            // A recycled view comes from a row of the same view type, so its tagged holder suits
            // this item's class.
            pricingHolder = (PricingHolder) view.getTag();
        }
        // Binding runs for both new and recycled rows, so a reused row never shows stale data.
        pricingHolder.bind(activity, pricingItem);
        return rowView;
    }
}
