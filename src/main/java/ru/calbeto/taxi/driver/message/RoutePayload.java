/*
 * Decodes a route message into two byte lists, a keyed text map, a caption, a subtitle and an id;
 * other tags go to the parent parser. getView packs these into one cached OrderItem.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.UnsignedBytes;

public class RoutePayload extends BasePayload {

    public RoutePayload(byte data[]) throws PacketException {
        super(data);
    }

    protected void parseField(int type, byte data[]) throws PacketException {
        // The default label in the middle still runs only for tags no case matches.
        switch (type) {
            case 8:
                routeId = PacketCodec.readByte(data);
                break;

            default:
                super.parseField(type, data);
                break;

            // Строка по однобайтовому ключу
            case 7:
                if (attributes == null)
                    attributes = new Hashtable();
                // The key byte at offset 4 counts toward the declared length, so the text is
                // length minus one bytes from offset 5.
                int key = UnsignedBytes.toUnsigned(BinaryReader.readByteAt(data, 4));
                byte xdata[] = new byte[fieldLength(data, BinaryReader.readShort(data, 2) - 1, 5)];
                System.arraycopy(data, 5, xdata, 0, xdata.length);
                String value = BinaryReader.readText(xdata, true);
                // The key is boxed as Integer; a repeated key replaces the earlier text.
                attributes.put(key, value);
                break;

            case 3:
                if (stops == null)
                    stops = new Vector();
                // One element per byte from offset 4 to the end of data, appending across repeated
                // fields; the length at offset 2 is not consulted.
                for (int j = 4; j < data.length; j++)
                    stops.addElement(UnsignedBytes.toUnsigned(data[j]));

                break;

            case 4:
                if (waypoints == null)
                    waypoints = new Vector();
                for (int k = 4; k < data.length; k++)
                    waypoints.addElement(UnsignedBytes.toUnsigned(data[k]));

                break;

            case 5:
                caption = PacketCodec.readString(data);
                break;

            case 6:
                subtitle = PacketCodec.readString(data);
                break;
        }
    }

    /**
     * Returns length when it fits between offset and the end of data; otherwise it throws,
     * including for the -1 that a declared length of 0 produces.
     */
    private static int fieldLength(byte data[], int length, int offset) throws PacketException {
        if (length < 0 || length > data.length - offset)
            throw new PacketException("Некорректная длина поля: " + length);
        return length;
    }

    /**
     * Built once and cached, so fields parsed after the first call do not appear. caption becomes a
     * single entry with an empty label. Unused slots get -1, zeros and empty strings.
     */
    public BaseItem getView() {
        if (view == null) {
            Vector vector = new Vector();
            vector.add(new ListItem("", caption));
            view = new OrderItem(true, -1, subtitle, vector, null, stops, routeId, waypoints, attributes, "", 0, (short) 0, 0, (short) 0, 0, false, false, (byte) 0);
        }
        return view;
    }

    /**
     * Lists and the map stay null until their tags arrive and are passed to the view that way.
     */
    Vector waypoints, stops;
    OrderItem view;
    Hashtable attributes;
    String caption, subtitle;
    int routeId;
}
