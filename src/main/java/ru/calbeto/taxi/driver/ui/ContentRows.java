/*
 * Builds a one-row list whose only ListItem has an empty first field and the given content.
 */
package ru.calbeto.taxi.driver.ui;

import java.util.Vector;

/**
 * A list with one row holding the given text.
 */
class ContentRows extends Vector {

    ContentRows(String content) {
        add(new ListItem("", content));
    }
}
