/*
 * Vector subclass that starts empty and only keeps a reference to its TaxometerManager.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

class EmptyItemList extends Vector {
    final TaxometerManager owner;

    EmptyItemList(TaxometerManager taximoter) {
        owner = taximoter;
    }
}
