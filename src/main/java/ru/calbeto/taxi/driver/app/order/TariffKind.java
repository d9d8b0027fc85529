/*
 * Two public, non-final byte constants: KIND_FIRST 0 and KIND_SECOND 1.
 */
package ru.calbeto.taxi.driver.app.order;

public class TariffKind {
    public static byte KIND_FIRST = 0;
    public static byte KIND_SECOND = 1;

    public TariffKind() {
    }
}
