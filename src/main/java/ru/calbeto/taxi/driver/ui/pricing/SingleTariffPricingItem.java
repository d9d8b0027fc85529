/*
 * Holds what a SingleTariffHolder shows for one tariff schedule: the distance, time and idle
 * prices, a total cost, a surcharge whose decimal count sets the total's precision, and the mode
 * byte that chooses the rate lines. It pairs the single-tariff row layout with a holder that keeps
 * this item as its owner.
 */
package ru.calbeto.taxi.driver.ui.pricing;

import android.view.View;

import ru.calbeto.taxi.driver.app.fare.TariffSchedule;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class SingleTariffPricingItem extends PricingItem {
    double totalCost;
    double distancePrice;
    double timePrice;
    double idlePrice;
    double surcharge;
    TariffSchedule zone;
    byte mode;

    public SingleTariffPricingItem(byte mode, double distancePrice, double timePrice, double idlePrice, double totalCost, TariffSchedule zone, double surcharge){
        super();
        this.mode = mode;
        this.distancePrice = distancePrice;
        this.timePrice = timePrice;
        this.idlePrice = idlePrice;
        this.totalCost = totalCost;
        this.zone = zone;
        this.surcharge = surcharge;
    }

    @Override
    public int getLayoutId() {
        return R.layout.orde_pricing_taxometer_single_tariff_item;
    }

    @Override
    public PricingHolder createHolder(View v) {
        return new SingleTariffHolder(this, v);
    }
}
