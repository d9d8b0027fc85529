package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.util.BinaryReader;

/**
 * Pricing for one named zone of a tariff. route is filled later by Tariff.attachRoute, not by
 * parse.
 */
public class TariffZone {
    public long validFrom;
    public String name;
    int slot;
    public Route route;

    double zoneBasePrice;
    int zonePricePerKm;
    double zoneDayRate;
    int zoneWaitTime;
    int zoneNightRate;
    int zoneDayStart;
    int zoneNightEnd;
    int zoneFreeKm;
    int zoneFreeMin;
    double zoneSurcharge;
    int priority;

    int flags = 0;

    /**
     * Walks tagged blocks from offset 4, advancing by each block's length, until extractBlock
     * returns null or the end is reached. Unknown tags are skipped, and missing fields stay 0 or
     * empty.
     */
    public static TariffZone parse(byte[] transformed) {
        byte[] block = PacketCodec.extractBlock(transformed, 4);
        int offset = 4;
        long validFrom = 0L;
        String name = "";
        int priority = 0;
        double zoneBasePrice = 0.0D;
        int zonePricePerKm = 0;
        double zoneDayRate = 0.0D;
        int zoneWaitTime = 0;
        double zoneSurcharge = 0.0D;
        int zoneDayStart = 0;
        int zoneNightEnd = 0;
        int zoneFreeKm = 0;
        int zoneFreeMin = 0;
        int flags = 0;
        int zoneNightRate = 0;

        while (block != null && offset < transformed.length) {
            // Tags match Tariff's, and findTariff passes each zone field where the tariff-level
            // call passes the field with the same tag. For example, 4118 fills flags here and
            // timeFree in Tariff.
            switch (BinaryReader.readShort(block, 0)) {
                case 0:
                    name = PacketCodec.readString(block);
                    break;
                case 1:
                    validFrom = PacketCodec.readLong(block);
                    break;
                case 4097:
                    zoneBasePrice = PacketCodec.readInt(block);
                    break;
                case 4098:
                    zonePricePerKm = PacketCodec.readInt(block);
                    break;
                case 4099:
                    zoneDayRate = PacketCodec.readInt(block);
                    break;
                case 4100:
                    zoneWaitTime = PacketCodec.readInt(block);
                    break;
                case 4101:
                    zoneDayStart = PacketCodec.readInt(block);
                    break;
                case 4102:
                    zoneNightEnd = PacketCodec.readInt(block);
                    break;
                case 4103:
                    zoneFreeKm = PacketCodec.readInt(block);
                    break;
                case 4104:
                    zoneFreeMin = PacketCodec.readInt(block);
                    break;
                case 4106:
                    zoneSurcharge = (double) PacketCodec.readInt(block);
                    break;
                case 4107:
                    priority = PacketCodec.readInt(block);
                    break;
                case 4118:
                    flags = PacketCodec.readInt(block);
                    break;
                case 4119:
                    zoneNightRate = PacketCodec.readInt(block);
                    break;
                // As in Tariff, 6657, 6659 and 6666 are double forms of 4097, 4099 and 4106. A
                // later block overwrites an earlier one, so an int followed by a double leaves the
                // double.
                case 6657:
                    zoneBasePrice = PacketCodec.readDouble(block);
                    break;
                case 6659:
                    zoneDayRate = PacketCodec.readDouble(block);
                    break;
                case 6666:
                    zoneSurcharge = PacketCodec.readDouble(block);
                    break;
                default:
                    break;
            }

            int next = block.length + offset;
            block = PacketCodec.extractBlock(transformed, next);
            offset = next;
        }

        TariffZone zone = new TariffZone();
        // Parsed zones always get slot 0.
        zone.slot = 0;
        zone.name = name;
        zone.validFrom = validFrom;
        zone.zoneBasePrice = zoneBasePrice;
        zone.zonePricePerKm = zonePricePerKm;
        zone.flags = flags;
        zone.zoneDayRate = zoneDayRate;
        zone.zoneWaitTime = zoneWaitTime;
        zone.zoneNightRate = zoneNightRate;
        zone.zoneDayStart = zoneDayStart;
        zone.zoneNightEnd = zoneNightEnd;
        zone.zoneFreeKm = zoneFreeKm;
        zone.zoneFreeMin = zoneFreeMin;
        zone.zoneSurcharge = zoneSurcharge;
        zone.priority = priority;
        return zone;
    }

}
