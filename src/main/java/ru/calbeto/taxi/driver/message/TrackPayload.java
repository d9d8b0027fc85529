package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.ExtendedHeader;
import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.app.order.DriverOrder;
import ru.calbeto.taxi.driver.app.order.OrderData;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class TrackPayload extends BasePayload implements ExtendedHeader {

    public TrackPayload(byte abyte0[]) throws PacketException {
        super(abyte0);
        // parseField switches on literals, not on these fields.
        tagLatitude = 25;
        tagLongitude = 35;
        tagSpeed = 36;
        tagHeading = 37;
        tagComment = 38;
    }

    protected void parseField(int i, byte abyte0[])
            throws PacketException {
        if (gpsReader == null)
            gpsReader = new DriverOrder();
        // Every field is offered to gpsReader first. When decode returns true the field is
        // consumed and never reaches the switch below.
        if (gpsReader.decode(abyte0)) {
            return;
        }
        // Switches on the tag read at offset 0 of the field, which is i.
        switch (BinaryReader.readShort(abyte0, 0)) {
            case 25:
                comment5 = PacketCodec.readString(abyte0);
                break;

            default:
                super.parseField(i, abyte0);
                break;

            case 35:
                latitude2 = PacketCodec.readDouble(abyte0);
                hasLatitude = true;
                break;

            case 36:
                longitude2 = PacketCodec.readDouble(abyte0);
                hasLatitude = true;
                break;

            case 37:
                speed = PacketCodec.readDouble(abyte0);
                hasHeading = true;
                break;

            case 38:
                heading = PacketCodec.readDouble(abyte0);
                hasHeading = true;
                break;
        }
    }

    /**
     * The order as OrderData holds it: the order, the dispatcher's phone (25) and the two
     * addresses' coordinates (35/36 and 37/38), each pair with its flag.
     */
    public OrderData toOrderData() {
        OrderData data = new OrderData();
        data.order = gpsReader;
        data.dispatcherPhone = comment5;
        data.deliveryFlag = hasLatitude;
        data.deliveryLat = latitude2;
        data.deliveryLon = longitude2;
        data.pickupFlag = hasHeading;
        data.pickupLat = speed;
        data.pickupLon = heading;
        return data;
    }

    public double latitude2, longitude2, speed, heading;
    public boolean hasLatitude, hasHeading;
    public String comment5;
    public DriverOrder gpsReader;
    protected final byte tagLatitude, tagLongitude, tagSpeed, tagHeading, tagComment;
}
