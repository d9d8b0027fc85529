/*
 * Vector preloaded with a single Integer 7, for use as a default command list.
 */
package ru.calbeto.taxi.driver.ui;

import java.util.Vector;

/**
 * A list with exactly one command id, the Integer 7.
 */
class DefaultCodes extends Vector {

    DefaultCodes() {
        add(Integer.valueOf(7));
    }
}
