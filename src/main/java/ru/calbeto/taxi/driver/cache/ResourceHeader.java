/*
 * Pairs a resource type and short id with flags and a payload byte array that callers set.
 */
package ru.calbeto.taxi.driver.cache;

public class ResourceHeader {
    public short id;
    public byte type;
    public byte flags;
    public byte[] payload;
    public ResourceHeader(byte type, short id) {
        this.id = id;
        this.type = type;
    }
}
