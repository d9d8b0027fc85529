package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.ExtendedHeader;
import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.app.order.DriverOrder;
import ru.calbeto.taxi.driver.app.order.OrderData;
import ru.calbeto.taxi.driver.util.BinaryReader;

public class TrackPayload extends BasePayload implements ExtendedHeader {

    public TrackPayload(byte data[]) throws PacketException {
        super(data);
        // parseField switches on literals, not on these fields.
        tagPhone = 25;
        tagDeliveryLat = 35;
        tagDeliveryLon = 36;
        tagPickupLat = 37;
        tagPickupLon = 38;
    }

    protected void parseField(int tag, byte data[])
            throws PacketException {
        if (order == null)
            order = new DriverOrder();
        // Every field is offered to order first. When decode returns true the field is
        // consumed and never reaches the switch below.
        if (order.decode(data)) {
            return;
        }
        // Switches on the tag read at offset 0 of the field, which is tag.
        switch (BinaryReader.readShort(data, 0)) {
            case 25:
                dispatcherPhone = PacketCodec.readString(data);
                break;

            default:
                super.parseField(tag, data);
                break;

            case 35:
                deliveryLat = PacketCodec.readDouble(data);
                hasDelivery = true;
                break;

            case 36:
                deliveryLon = PacketCodec.readDouble(data);
                hasDelivery = true;
                break;

            case 37:
                pickupLat = PacketCodec.readDouble(data);
                hasPickup = true;
                break;

            case 38:
                pickupLon = PacketCodec.readDouble(data);
                hasPickup = true;
                break;
        }
    }

    /**
     * The order as OrderData holds it: the order, the dispatcher's phone (25) and the two
     * addresses' coordinates (35/36 and 37/38), each pair with its flag.
     */
    public OrderData toOrderData() {
        OrderData data = new OrderData();
        data.order = order;
        data.dispatcherPhone = dispatcherPhone;
        data.deliveryFlag = hasDelivery;
        data.deliveryLat = deliveryLat;
        data.deliveryLon = deliveryLon;
        data.pickupFlag = hasPickup;
        data.pickupLat = pickupLat;
        data.pickupLon = pickupLon;
        return data;
    }

    public double deliveryLat, deliveryLon, pickupLat, pickupLon;
    public boolean hasDelivery, hasPickup;
    public String dispatcherPhone;
    public DriverOrder order;
    protected final byte tagPhone, tagDeliveryLat, tagDeliveryLon, tagPickupLat, tagPickupLon;
}
