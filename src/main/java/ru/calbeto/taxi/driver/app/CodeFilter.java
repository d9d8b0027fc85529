/*
 * Static checks on integer codes: filterIds keeps the non-zero ids that the server configuration
 * allows, and isPrintable and isSpecial compare a value, passed through UnsignedBytes.toUnsigned,
 * against fixed sets of numbers.
 */
package ru.calbeto.taxi.driver.app;

import java.util.Vector;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.util.UnsignedBytes;

public final class CodeFilter {
    /**
     * Keeps input order and duplicates and boxes each kept id. A null array gives an empty Vector,
     * and zero is dropped before ServerConfig is asked.
     */
    public static Vector filterIds(int[] ids) {
        Vector vector = new Vector();
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                if (!(ids[i] == 0) && ServerConfig.getInstance().isAllowedType(ids[i])) {
                    vector.addElement(ids[i]);
                }
            }
        }

        return vector;
    }

    public static boolean isPrintable(int value) {
        int unsigned = UnsignedBytes.toUnsigned(value);
        boolean result;
        if (!(unsigned == 10) && !(unsigned == 48) && !(unsigned == 32)) {
            result = (unsigned >= 40) && (unsigned <= 47);
            if (!result) {
                // This range test masks value with 0xff directly. For example, 120 passes here,
                // while 100 fails every test.
                result = (101 <= (value & 0xff)) && ((value & 0xff) <= 150);
            }
        } else {
            result = true;
        }
        return result;
    }

    public static boolean isSpecial(int value) {
        int unsigned = UnsignedBytes.toUnsigned(value);
        boolean result;
        if (!(unsigned == 7) && !(unsigned == 37) && !(unsigned == 39) && !(unsigned == 239) && !(unsigned == 255)) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public CodeFilter() {
    }
}
