/*
 * Holds one binary resource: its type, flags, id and raw bytes, plus a bitmap decoded from those
 * bytes when it is needed.
 */
package ru.calbeto.taxi.driver.cache;

import android.graphics.Bitmap;

public class ResourceEntry {
    public ResourceEntry(byte bValue, byte[] data)
    {
        this.data = data;
        this.type = bValue;
    }
    public short id;
    public byte type;
    public byte flags = 0;
    public byte[] data;;
    public Bitmap bitmap;
}
