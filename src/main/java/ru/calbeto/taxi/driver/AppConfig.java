/*
 * Static settings shared across the process. The fields are public and non-final, so any code may
 * change them at run time, and the getters return their current values.
 */
package ru.calbeto.taxi.driver;

/**
 * Build switches. Both are off in a normal build: debug adds debug output, toasts and "empty_<id>"
 * placeholders for missing resource strings; logging adds the database and table trace lines.
 */
public final class AppConfig {

    public static boolean debug = false;
    public static boolean logging = false;

    /**
     * Used where a fare is not set (FareBreakdown.getCustomFare).
     */
    public static Double defaultFare = Double.valueOf(0.0D);

    /**
     * Starting source amount of every meter reading; it is unboxed, so it must not be null.
     */
    public static Double defaultSource = Double.valueOf(0.0D);

    /**
     * Gives the same value as reading debug directly.
     */
    public static boolean isDebug() {
        return debug;
    }

    public static boolean isLogEnabled() {
        return logging;
    }
}
