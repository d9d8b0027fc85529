/*
 * Periodic task that on each run reads the current position through GpsTracker.fillPosition and
 * shows a route from it to the owner's pickup point, labelled with resource string 348. A position
 * counts only if the call succeeds, yields at least two elements and GeoMath.isEmpty reports the
 * pair not empty; the first two elements are read as latitude and longitude.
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

class TaxRecalcFallbackTask extends PeriodicTask {
    Context context;
    MessageListener orderData;

    final TaxometerManager owner;

    /**
     * context and listener are taken from the manager once here, so a later reassignment of those
     * manager fields is not seen by this task.
     */
    TaxRecalcFallbackTask(TaxometerManager taxometer, int period)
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
        boolean coordFound = false;
        Vector coords = new Vector();
        if (GpsTracker.fillPosition(context, orderData, coords)) {
            if (coords.size() >= 2) {
                // The elements are cast to Double, so fillPosition must place Double values first
                // or the cast throws ClassCastException.
                if(!GeoMath.isEmpty((Double) coords.elementAt(0),(Double) coords.elementAt(1))) {
                    currentLat = (Double) coords.elementAt(0);
                    currentLon = (Double) coords.elementAt(1);
                    coordFound = true;
                }
            }
        }
        // without a GPS fix, fall back to the delivery point
        if (!coordFound && owner.hasDeliveryCoords && !GeoMath.isEmpty(owner.deliveryLat, owner.deliveryLon)) {
            // With neither a usable position nor usable delivery coordinates, the route starts
            // from 0, 0.
            currentLat = owner.deliveryLat;
            currentLon = owner.deliveryLon;
        }
        CoordinateUtils.showRoute(context, orderData, owner.screens, currentLat, currentLon, owner.pickupLat, owner.pickupLon, ResourceStore.getString(context, (short) 348));
    }
}
