/*
 * Carries what TariffHolder shows for one tariff zone row: a name, a distance and travel and idle
 * times that the holder divides by 1000 and 60000, and a cost with its decimal count. It also
 * holds the zone's TariffSchedule, the mode that chooses the rate lines, and the step and rounding
 * settings applied to distance and times. It pairs the tariff row layout with a holder that keeps
 * this item as its owner.
 */
package ru.calbeto.taxi.driver.ui.pricing;

import android.view.View;

import ru.calbeto.taxi.driver.app.fare.TariffSchedule;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

public class TariffPricingItem extends PricingItem {
    byte mode;
    double timeStep;
    int timeRounding;
    double distanceStep;
    int distanceRounding;
    String name;
    double distance;
    double travelTime;
    double idleTime;
    double cost;
    TariffSchedule zone;
    int costScale;

    public TariffPricingItem(String name, byte mode, double timeStep, int timeRounding,
                             double distanceStep, int distanceRounding, double distance,
                             double time, double idleTime, double cost, TariffSchedule zone, int costScale) {
        super();
        this.mode = mode;
        this.timeStep = timeStep;
        this.timeRounding = timeRounding;
        this.distanceStep = distanceStep;
        this.distanceRounding = distanceRounding;
        this.name = name;
        this.distance = distance;
        // The constructor's time argument becomes travelTime.
        this.travelTime = time;
        this.idleTime = idleTime;
        this.cost = cost;
        this.zone = zone;
        this.costScale = costScale;
    }

    @Override
    public int getLayoutId() {
        return R.layout.orde_pricing_taxometer_tariff_item;
    }

    @Override
    public PricingHolder createHolder(View v) {
        return new TariffHolder(this, v);
    }
}
