/*
 * Vector that starts with the single Integer 7 and keeps a reference to its TaxometerManager.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

class MenuIdsSevenAlt extends Vector {
    final TaxometerManager owner;

    MenuIdsSevenAlt(TaxometerManager taxometer) {
        owner = taxometer;
        add(Integer.valueOf(7));
    }
}
