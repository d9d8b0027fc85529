/*
 * Vector that starts with the single Integer 10 and keeps its TaxometerManager.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

class MenuIdsTen extends Vector {
    final TaxometerManager owner;

    MenuIdsTen(TaxometerManager taxometer) {
        owner = taxometer;
        add(Integer.valueOf(10));
    }
}
