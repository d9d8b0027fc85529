/*
 * Builds a one-row list whose only ListItem has an empty first field and the given value.
 */
package ru.calbeto.taxi.driver.ui;

import java.util.Vector;

/**
 * A list with one row holding the given value text.
 */
class ValueRows extends Vector {

    ValueRows(String value) {
        add(new ListItem("", value));
    }
}
