/*
 * Periodic task that on each run reads the current position the same way as TaxRecalcFallbackTask
 * and shows a route from it to the owner's delivery point, labelled with resource string 347. It
 * has no fallback: without a usable position the route starts from 0, 0.
 */
package ru.calbeto.taxi.driver.app.order;

import android.content.Context;

import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.event.PeriodicTask;
import ru.calbeto.gps.CoordinateUtils;
import ru.calbeto.gps.GeoMath;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.taxi.driver.cache.ResourceStore;

class TaxRecalcTask extends PeriodicTask {
    Context context;
    MessageListener orderData;

    final TaxometerManager owner;


    /**
     * context and listener are copied from the manager once, so a later reassignment of those
     * manager fields is not seen here.
     */
    TaxRecalcTask(TaxometerManager taxometer, int period)
    {
        super(period);
        owner = taxometer;
        this.context = taxometer.context;
        this.orderData = taxometer.listener;
    }

    @Override
    protected void runTask() {
        double currentLat = 0;
        double currentLon = 0;
        Vector coords = new Vector();
        if (GpsTracker.fillPosition(context, orderData, coords)) {
            if (coords.size() >= 2) {
                if(!GeoMath.isEmpty((Double) coords.elementAt(0),(Double) coords.elementAt(1))) {
                    currentLat = (Double) coords.elementAt(0);
                    currentLon = (Double) coords.elementAt(1);
                }
            }
        }
        CoordinateUtils.showRoute(context, orderData, owner.screens, currentLat, currentLon, owner.deliveryLat, owner.deliveryLon, ResourceStore.getString(context, (short) 347));
    }
}
