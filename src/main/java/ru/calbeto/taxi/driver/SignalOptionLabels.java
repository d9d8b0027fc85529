/*
 * Display labels for the signal sound options, where each entry's position is the option's index.
 * Blank entries keep the named sounds at positions 0, 1, 8, 15 and 17 out of 22 entries.
 */
package ru.calbeto.taxi.driver;

import java.util.Vector;

@SuppressWarnings({"unchecked"})
class SignalOptionLabels extends Vector {
    final OptionsActivity_Signals signals;

    SignalOptionLabels(final OptionsActivity_Signals a) {
        super();
        this.signals = a;
        this.add("Не задан");
        this.add("По-умолчанию");
        this.add("");
        this.add("");
        this.add("");
        this.add("");
        this.add("");
        this.add("");
        this.add("Часы с кукушкой");
        this.add("");
        this.add("");
        this.add("");
        this.add("");
        this.add("");
        this.add("");
        this.add("Печатная машинка");
        this.add("");
        this.add("Гонг (малый)");
        this.add("");
        this.add("");
        this.add("");
        this.add("");
    }
}
