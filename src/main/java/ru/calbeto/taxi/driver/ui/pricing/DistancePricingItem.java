package ru.calbeto.taxi.driver.ui.pricing;

import android.content.Context;

import ru.calbeto.taxi.driver.app.order.FareCalculator;
import ru.calbeto.taxi.driver.cache.ResourceStore;

public class DistancePricingItem extends PricingItem {

    double distance;
    double time;
    FareCalculator tariff;

    public DistancePricingItem(double distance, double time, FareCalculator tariff) {
        super();
        this.distance = distance;
        this.time = time;
        this.tariff = tariff;
    }

    /**
     * Two lines: the distance, then in brackets the time times the step price. Both numbers are
     * truncated to int, so 12.9 shows as 12.
     */
    @Override
    public String getText(Context context) {
        return ResourceStore.getString(context, (short) 74)
                + " " + (int) distance + ResourceStore.getString(context, (short) 60)
                + "\n(" + (int) time + ResourceStore.getString(context, (short) 80) + " * " + tariff.getStepPrice() + ResourceStore.getString(context, (short) 60) + ")";
    }
}
