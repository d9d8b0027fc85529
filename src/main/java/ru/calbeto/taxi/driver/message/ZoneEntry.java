/*
 * Holds one zone's decoded state from a ZoneListPacket: its id, two integer values, a state code
 * and the packet it came from.
 */
package ru.calbeto.taxi.driver.message;

public class ZoneEntry {
    final ZoneListPacket owner;
    
    public int firstValue;
    public int secondValue;
    public int state;
    public int zoneId;

    public ZoneEntry(ZoneListPacket parent, int id, int value1, int value2, int stateValue) {
        owner = parent;
        zoneId = id;
        firstValue = value1;
        secondValue = value2;
        state = stateValue;
    }
}
