/*
 * Outgoing packet of type 40 carrying login credentials, a driver id and an optional comment with
 * a count. The constructor validates the inputs and captures them along with a local-time
 * timestamp. buildParts appends the tagged fields to the base parts in a fixed order.
 */
package ru.calbeto.taxi.driver.message;

import android.content.Context;

import java.util.TimeZone;
import java.util.Vector;

import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class AuthPacket extends Packet
{
    String login    = "";

    String password = "";

    int driverId  = -1;
    int count     = 0;
    byte type3    = 0;
    boolean hasComment = false;
    String comment3 = "";

    private final short tag0 = 0;
    private final short tag1 = 1;
    private final short tag2 = 2;
    private final short tag3 = 3;
    private final short tag4 = 4;
    private final short tag5 = 5;
    private final short tag6 = 6;
    private final short tag7 = 7;
    private final short tag8 = 8;
    private final short tag9 = 9;

    public AuthPacket(Context context, final String login, final String password, final int driverId,
                      final byte type3, final String comment3, final int count) throws PacketException
    {
        this.type = (byte) 40;

        // A null login or password is rejected with a message from ResourceStore; empty strings
        // pass this check.
        if(login == null || password == null)
        {
            throw new PacketException(ResourceStore.getString(context, (short) 206));
        }
        this.login    = login;
        this.password = password;

        this.driverId  = driverId;
        // Local wall-clock milliseconds: the zone's raw offset is added to UTC time, ignoring
        // daylight saving, so in UTC+3 the value is 10,800,000 ms ahead.
        this.timestamp=System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();

        this.type3     = type3;
        this.comment3  = comment3;
        this.count     = count;

        // This is decided once, here; count is sent only when a comment exists.
        hasComment = !FormatUtils.isEmpty(this.comment3);
    }

    @Override
    protected Vector buildParts()
    {
        Vector parts = null;
        try
        {
            // Field order: login, password, driver id, type3, the optional comment under tag 8,
            // the guid, a constant byte under tag 6, ServerConfig.emptyText under tag 5, and
            // finally count under tag 7, but only when there is a comment.
            parts = super.buildParts();

            parts.addElement(PacketCodec.encodeFieldString(tag0, login));
            parts.addElement(PacketCodec.encodeFieldString(tag1, password));
            parts.addElement(PacketCodec.encodeFieldInt(tag2, driverId));

            parts.addElement(PacketCodec.encodeFieldByte(tag3, type3));

            if(!FormatUtils.isEmpty(comment3))
            {
                parts.addElement(PacketCodec.encodeFieldString(tag8, comment3));
            }

            //присоединяемая к логину метка
            ServerConfig config = ServerConfig.getInstance();
            parts.addElement(PacketCodec.encodeFieldString(tag9, config.guid));

            parts.addElement(PacketCodec.encodeFieldByte(tag6, (byte)3));

            parts.addElement(PacketCodec.encodeFieldString(tag5, ServerConfig.emptyText));

            if(hasComment)
            {
                parts.addElement(PacketCodec.encodeFieldInt(tag7, count));
            }
        }
        catch(Exception error)
        {
            // Any encoding failure is logged, and null is returned instead of a partial field
            // list.
            ErrorLog.log("Maxima Packets", "Ошибка создания пакета: "+type, error);
            return null;
        }

        return parts;
    }

}
