/*
 * Called when a requested resource is absent; loadBitmap passes type 3 and the id.
 */
package ru.calbeto.taxi.driver.cache;

public interface ResourceCallback {
    public void onMissing(byte type, short id);
}
