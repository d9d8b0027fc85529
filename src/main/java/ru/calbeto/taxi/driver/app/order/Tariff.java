/*
 * Holds one tariff's pricing settings and its named zones. Fields are filled one tagged block at a
 * time through parseField, and tag 12289 blocks become TariffZone entries in zones, which is
 * created on first use. Lookups by name compare case-insensitively and take the first matching
 * zone. findTariff builds a TariffSchedule from the tariff's own fields for an empty name, or from
 * a zone's fields otherwise; separately parsed routes are attached to zones with attachRoute and
 * read back with findRoute and getRouteName. A route can only attach to a zone parsed before it.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.app.fare.TariffSchedule;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class Tariff {
    /**
     * Public static byte values 0, 1 and 2, not declared final.
     */
    public static byte TYPE_NONE = 0;
    public static byte TYPE_SIMPLE = 1;
    public static byte TYPE_COMPLEX = 2;
    public int autoSwitchDelay;
    public byte payType;
    public byte mode;
    public double timeRate;
    public int timeStep;
    public double distanceRate;
    public int timeFree;
    public int distanceStep;
    public int distanceFree;
    public int idleStep;
    public int gpsLossDelay;

    public String title;
    public int tariffId;
    int slowSpeed;
    int slowDelay;
    int fastSpeed;
    int fastDelay;

    /**
     * These stay null until their tags arrive, so a null rate means no block carried it.
     */
    public Double rateA;
    public Double rateB;
    public Double rateC;
    public byte rateAType;
    public byte rateBType;
    public byte rateCType;

    double waitRate;
    public int baseFare;
    /** Action hidden in the meter view. No tariff tag is known to carry it, so it stays 0. */
    public int hiddenAction;

    public Vector zones;

    /**
     * Returns true when bti is non-null and its leading short is a known tag. For null or an
     * unknown tag it returns false and leaves fields untouched. Values start at byte 4, and the
     * int and double variants of a rate, such as 4097 and 6657 for timeRate, write the same field,
     * so the later block wins.
     */
    public boolean parseField(byte[] bti) {
        boolean bl = false;
        if (bti != null) {
            bl = true;

            switch (BinaryReader.readShort(bti, 0)) {
                case 4097: {
                    this.timeRate = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 6657: {
                    this.timeRate = BinaryReader.readDouble(bti, 4);
                    return bl;
                }
                case 4098: {
                    this.timeStep = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4099: {
                    this.distanceRate = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 6659: {
                    this.distanceRate = BinaryReader.readDouble(bti, 4);
                    return bl;
                }
                case 4100: {
                    this.distanceStep = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4101: {
                    this.slowSpeed = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4102: {
                    this.slowDelay = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4103: {
                    this.fastSpeed = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4104: {
                    this.fastDelay = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4105: {
                    this.baseFare = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4106: {
                    this.waitRate = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 6666: {
                    this.waitRate = BinaryReader.readDouble(bti, 4);
                    return bl;
                }
                case 4107: {
                    this.idleStep = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4108: {
                    this.gpsLossDelay = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4109: {
                    this.tariffId = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4110: {
                    // Reads eight bytes at offset 4 as a long, with the flag true, and
                    // reinterprets the bits as a double. Tags 4112 and 4114 do the same for rateB
                    // and rateC.
                    double now = Double.longBitsToDouble(BinaryReader.readLong(bti, 4, true));
                    this.rateA = new Double(now);
                    return bl;
                }
                case 4111: {
                    this.rateAType = BinaryReader.readByte(bti, 4);
                    return bl;
                }
                case 4112: {
                    double now = Double.longBitsToDouble(BinaryReader.readLong(bti, 4, true));
                    this.rateB = new Double(now);
                    return bl;
                }
                case 4113: {
                    this.rateBType = BinaryReader.readByte(bti, 4);
                    return bl;
                }
                case 4114: {
                    double now = Double.longBitsToDouble(BinaryReader.readLong(bti, 4, true));
                    this.rateC = new Double(now);
                    return bl;
                }
                case 4115: {
                    this.rateCType = BinaryReader.readByte(bti, 4);
                    return bl;
                }
                case 4116: {
                    // The short at byte 2 gives the text length, and that many bytes after the
                    // four-byte header are copied out and decoded.
                    byte[] raw = new byte[BinaryReader.readShort(bti, 2)];
                    System.arraycopy(bti, 4, raw, 0, raw.length);
                    this.title = BinaryReader.readString(raw, true);
                    return bl;
                }
                case 4117: {
                    // mode, payType and autoSwitchDelay use PacketCodec readers on the whole block
                    // rather than an explicit offset.
                    this.mode = PacketCodec.readByte(bti);
                    return bl;
                }
                case 4118: {
                    this.timeFree = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4119: {
                    this.distanceFree = BinaryReader.readInt(bti, 4);
                    return bl;
                }
                case 4120: {
                    this.payType = PacketCodec.readByte(bti);
                    return bl;
                }
                case 4121: {
                    this.autoSwitchDelay = PacketCodec.readInt(bti);
                    return bl;
                }
                // Each such block is one zone, appended in arrival order. Zones with duplicate
                // names are all kept, but lookups see only the first.
                case 12288 + 1: {
                    if (this.zones == null) {
                        this.zones = new Vector();
                    }

                    this.zones.add(TariffZone.parse(bti));
                    return bl;
                }
            }
            // Reached only when no case matched.
            bl = false;
        }
        return bl;
    }

    /**
     * Returns the label of the first zone whose name equals s, ignoring case. It returns an empty
     * string for an empty s, for no match, or for a match without a route. A non-empty s needs
     * zones to be non-null.
     */
    public String getRouteName(String s) {
        if (FormatUtils.isEmpty(s)) {
            return "";
        } else {
            Enumeration enumer = this.zones.elements();

            while (true) {
                Object obj;
                // The inner loop skips non-matching zones, and the outer loop never repeats
                // because every path returns.
                do {
                    if (!enumer.hasMoreElements()) {
                        return "";
                    }

                    obj = enumer.nextElement();
                } while (!((TariffZone) obj).name.equalsIgnoreCase(s));

                return ((TariffZone) obj).route != null ? ((TariffZone) obj).route.label : "";
            }
        }
    }

    /**
     * Only the first zone named like route.tag, ignoring case, receives the route, replacing any
     * earlier one; with no match the route is not kept. Both zones and route must be non-null.
     */
    public void attachRoute(Route route) {
        Iterator iter = zones.iterator();

        while (iter.hasNext()) {
            TariffZone tariffZone = (TariffZone) iter.next();
            if (tariffZone.name.equalsIgnoreCase(route.tag)) {
                tariffZone.route = route;
                break;
            }
        }
    }

    /**
     * An empty name selects the tariff-level rates. A non-empty name returns the first
     * case-insensitive zone match, or null, and needs zones to be non-null. Arguments follow the
     * TariffSchedule parameter order: time rate, step and free amount, then the same three for
     * distance, slow and fast speed with their delays, wait rate and idle step.
     */
    public TariffSchedule findTariff(String name) {
        if (FormatUtils.isEmpty(name)) {
            return new TariffSchedule(this.timeRate, this.timeStep, this.timeFree, this.distanceRate, this.distanceStep, this.distanceFree, this.slowSpeed, this.slowDelay, this.fastSpeed,
                                      this.fastDelay, this.waitRate, this.idleStep);
        } else {
            Iterator iter = zones.iterator();

            while (true) {
                TariffZone tariffZone;
                do {
                    if (!iter.hasNext()) {
                        return null;
                    }

                    tariffZone = (TariffZone) iter.next();
                } while (!tariffZone.name.equalsIgnoreCase(name));

                return new TariffSchedule(tariffZone.timeRate, tariffZone.timeStep, tariffZone.timeFree, tariffZone.distanceRate, tariffZone.distanceStep, tariffZone.distanceFree,
                                          tariffZone.slowSpeed, tariffZone.slowDelay, tariffZone.fastSpeed, tariffZone.fastDelay, tariffZone.waitRate, tariffZone.idleStep);
            }
        }
    }

    /**
     * Returns null when no zone matches, when the matching zone has no route attached, and for the
     * default zone (empty name), as getRouteName does.
     */
    public Route findRoute(String s) {
        if (FormatUtils.isEmpty(s)) {
            return null;
        }
        // Takes the first zone whose name matches s ignoring case, so a later zone with the same
        // name is never returned.
        Iterator iter = this.zones.iterator();

        TariffZone tariffZone;
        do {
            if (!iter.hasNext()) {
                return null;
            }

            tariffZone = (TariffZone) iter.next();
        } while (!tariffZone.name.equalsIgnoreCase(s));

        return tariffZone.route;
    }
}
