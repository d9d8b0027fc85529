/*
 * One named zone of a tariff with its own time, distance, speed and waiting parameters, decoded by
 * parse from the same tag-prefixed sub-block layout that Route uses. Tariff.parseField stores each
 * parsed zone, and findTariff copies the zone's package-private rates into a TariffSchedule. parse
 * leaves route null, and Tariff.attachRoute sets it afterwards.
 */
package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class TariffZone {
    public long validFrom;
    public String name;
    int slot;
    public Route route;

    double timeRate;
    int timeStep;
    double distanceRate;
    int distanceStep;
    int distanceFree;
    int slowSpeed;
    int slowDelay;
    int fastSpeed;
    int fastDelay;
    double waitRate;
    int idleStep;

    /**
     * parse sets this again from tag 4118, or to 0 when that tag is absent.
     */
    int timeFree = 0;

    /**
     * Starts at offset 4, past the outer block's header, and reads sub-blocks until extractBlock
     * returns null or the offset reaches the array's end. Each field defaults to 0, or an empty
     * name, when its tag never appears, and a repeated tag keeps its last value.
     */
    public static TariffZone parse(byte[] transformed) {
        byte[] block = PacketCodec.extractBlock(transformed, 4);
        int offset = 4;
        long validFrom = 0L;
        String name = "";
        int idleStep = 0;
        double timeRate = 0.0D;
        int timeStep = 0;
        double distanceRate = 0.0D;
        int distanceStep = 0;
        double waitRate = 0.0D;
        int slowSpeed = 0;
        int slowDelay = 0;
        int fastSpeed = 0;
        int fastDelay = 0;
        int timeFree = 0;
        int distanceFree = 0;

        while (block != null && offset < transformed.length) {
            // Tags match Tariff's, and findTariff passes each zone field where the tariff-level
            // call passes the field with the same tag and name; for example, 4118 fills timeFree
            // in both.
            switch (BinaryReader.readShort(block, 0)) {
                case 0:
                    name = PacketCodec.readString(block);
                    break;
                case 1:
                    validFrom = PacketCodec.readLong(block);
                    break;
                case 4097:
                    // Integer and double forms share a field: 4097 and 6657 both set timeRate,
                    // 4099 and 6659 set distanceRate, and 4106 and 6666 set waitRate. Whichever
                    // comes later wins.
                    timeRate = PacketCodec.readInt(block);
                    break;
                case 4098:
                    timeStep = PacketCodec.readInt(block);
                    break;
                case 4099:
                    distanceRate = PacketCodec.readInt(block);
                    break;
                case 4100:
                    distanceStep = PacketCodec.readInt(block);
                    break;
                case 4101:
                    slowSpeed = PacketCodec.readInt(block);
                    break;
                case 4102:
                    slowDelay = PacketCodec.readInt(block);
                    break;
                case 4103:
                    fastSpeed = PacketCodec.readInt(block);
                    break;
                case 4104:
                    fastDelay = PacketCodec.readInt(block);
                    break;
                case 4106:
                    waitRate = (double) PacketCodec.readInt(block);
                    break;
                case 4107:
                    idleStep = PacketCodec.readInt(block);
                    break;
                case 4118:
                    timeFree = PacketCodec.readInt(block);
                    break;
                case 4119:
                    distanceFree = PacketCodec.readInt(block);
                    break;
                case 6657:
                    timeRate = PacketCodec.readDouble(block);
                    break;
                case 6659:
                    distanceRate = PacketCodec.readDouble(block);
                    break;
                case 6666:
                    waitRate = PacketCodec.readDouble(block);
                    break;
                // Other tags are skipped, including 4105 and 4109, which Tariff reads as baseFare
                // and tariffId, so a zone carries neither.
                default:
                    break;
            }

            // Advances by the current block's length, so blocks of 8 and 12 bytes give offsets 4,
            // 12 and 24.
            int next = block.length + offset;
            block = PacketCodec.extractBlock(transformed, next);
            offset = next;
        }

        TariffZone zone = new TariffZone();
        // Every parsed zone gets slot 0.
        zone.slot = 0;
        zone.name = name;
        zone.validFrom = validFrom;
        zone.timeRate = timeRate;
        zone.timeStep = timeStep;
        zone.timeFree = timeFree;
        zone.distanceRate = distanceRate;
        zone.distanceStep = distanceStep;
        zone.distanceFree = distanceFree;
        zone.slowSpeed = slowSpeed;
        zone.slowDelay = slowDelay;
        zone.fastSpeed = fastSpeed;
        zone.fastDelay = fastDelay;
        zone.waitRate = waitRate;
        zone.idleStep = idleStep;
        return zone;
    }

}
