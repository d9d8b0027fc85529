/*
 * Outgoing login packet of type 0 that sends credentials, a device id and local time, and also
 * reports cache state and the order journal. buildParts writes the fixed fields, then one byte for
 * each of three cached resource entries. When a journal is present, appendRecords walks its steps
 * and appendRecord encodes each one as a tag-14 record with a length prefix. Step 7 carries the
 * tariff snapshot and its rate entries instead of a timestamp. Any failure, including an unknown
 * step, results in a logged null.
 */
package ru.calbeto.taxi.driver.message;

import android.content.Context;

import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import lombok.SneakyThrows;
import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.order.OrderJournal;
import ru.calbeto.taxi.driver.app.order.TariffResult;
import ru.calbeto.taxi.driver.app.order.ValueEntry;
import ru.calbeto.taxi.driver.cache.ResourceEntry;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class LoginPacket extends Packet
{
    String login    = "";
    String password = "";

    int deviceId = -1;
    OrderJournal driverData;
    Context context;

    private final byte tag0 = (byte) 0;
    private final byte tag1 = (byte) 1;
    private final byte tag2 = (byte) 2;
    private final byte tag3 = (byte) 3;
    private final byte tag4 = (byte) 4;
    private final byte tag5 = (byte) 5;
    private final byte tag6 = (byte) 6;

    private final byte tag9 = (byte) 9;

    private final byte tag11 = (byte) 11;
    private final byte tag12 = (byte) 12;
    private final byte tag13 = (byte) 13;

    private final byte tag14 = (byte) 14; //подсекция записи о выполнении заказа

    private final byte tag15 = (byte) 15;

    public LoginPacket(Context context, String login, String password,
                       int deviceId, OrderJournal driverData) throws PacketException
    {
        this.type = (byte) 0;

        // Credentials are checked before any field is set, so the constructor throws rather than
        // produce a packet without them.
        if(FormatUtils.isEmpty(login) || FormatUtils.isEmpty(password))
        {
            throw new PacketException("Не задан логин или пароль");
        }

        this.login     = login;
        this.password  = password;
        this.deviceId  = deviceId;
        this.driverData = driverData;
        this.context   = context;
    }

    @SneakyThrows
    final void appendRecord(byte step, Vector records)
    {
        Vector partsOut = new Vector();

        // Steps 1 to 6 each map to one journal timestamp. The record body is the step byte, the
        // order id and that timestamp.
        if(step != 7)
        {
            long orderStepTimestamp;

            switch(step)
            {
                case 1:
                    orderStepTimestamp = driverData.getTookOrder();
                    break;

                case 2:
                    orderStepTimestamp = driverData.getHasLeft();
                    break;

                case 3:
                    orderStepTimestamp = driverData.getWaitingClient();
                    break;

                case 4:
                    orderStepTimestamp = driverData.getWithClient();
                    break;

                case 5:
                    orderStepTimestamp = driverData.getNotPaid();
                    break;

                case 6:
                    orderStepTimestamp = driverData.getOrderCompleted();
                    break;

                default:
                    throw new Exception("В журнале выполнения заказа данная информация не имеет отметки времени: " + step);
            }

            partsOut.addElement(PacketCodec.concatenate(new byte[][]{
                    PacketCodec.encodeByte(step),
                    PacketCodec.encodeString(driverData.getOrderId()),
                    PacketCodec.encodeLong(orderStepTimestamp)
            }));
        }
        else
        {
            //шаг 7 передаёт данные тарификации вместо отметки времени
            TariffResult tariff = driverData.buildSnapshot();

            // The tariff fields form one block in a fixed order. Booleans become a 1 or 0 byte,
            // and the time is cast to int before being written as a short.
            partsOut.addElement(PacketCodec.concatenate(
                    new byte[][]{
                            PacketCodec.encodeByte(step),
                            PacketCodec.encodeString(driverData.getOrderId()),
                            PacketCodec.encodeDouble(tariff.getDistance()),
                            PacketCodec.encodeShort((int) tariff.getTime()),
                            PacketCodec.encodeInt(tariff.getZone()),
                            PacketCodec.encodeInt(tariff.getCount()),
                            PacketCodec.encodeByte(tariff.isWaiting() ? (byte) 1 : (byte) 0),
                            PacketCodec.encodeDouble(tariff.getWaitCost()),
                            PacketCodec.encodeDouble(tariff.getDiscount()),
                            PacketCodec.encodeDouble(tariff.getExtraCost()),
                            PacketCodec.encodeDouble(tariff.getBaseCost()),
                            PacketCodec.encodeDouble(tariff.getTotalCost()),
                            PacketCodec.encodeInt(tariff.getWaitMinutes()),
                            PacketCodec.encodeByte(tariff.isFixedPrice() ? (byte) 1 : (byte) 0),
                            PacketCodec.encodeByte(tariff.isCompleted() ? (byte) 1 : (byte) 0),
                            PacketCodec.encodeDouble(tariff.getCostFromServer()),
                            PacketCodec.encodeDouble(tariff.getManualCost())
                    }
            ));

            // Each rate becomes its own part after the tariff block, holding the id, the value
            // truncated toward zero to an int (2.9 becomes 2), and the code.
            if(tariff.getRates() != null)
            {
                for(Enumeration enumeration = tariff.getRates().elements(); enumeration.hasMoreElements(); )
                {
                    ValueEntry entry = (ValueEntry)enumeration.nextElement();
                    partsOut.addElement(PacketCodec.concatenate(
                            new byte[][]{
                                    PacketCodec.encodeInt(entry.getId()),
                                    PacketCodec.encodeInt(Double.valueOf(entry.getValue()).intValue()),
                                    PacketCodec.encodeString(entry.getCode())
                            }
                    ));
                }
            }
        }

        // The length prefix counts only the body parts: blocks of 40 and 12 bytes give 52. The tag
        // and the length fields themselves are not counted.
        int bodySize = 0;
        for(int i = 0; i < partsOut.size(); i ++)
        {
            bodySize += ((byte[])partsOut.elementAt(i)).length;
        }

        // Record layout: tag 14 as a short, the body length as a short, then the body parts in
        // order.
        records.addElement(PacketCodec.encodeShort(tag14));

        records.addElement(PacketCodec.encodeShort(bodySize));

        for(int i = 0; i < partsOut.size(); i ++)
        {
            records.addElement(partsOut.elementAt(i));
        }

        // The manual-tariff comment is added as a separate tag-15 field after the record, so it is
        // not counted in bodySize. A second snapshot is built for this check.
        if(step == 7)
        {
            TariffResult tariff = driverData.buildSnapshot();

            if(tariff.isManual())
            {
                records.addElement(PacketCodec.encodeFieldString(tag15, tariff.getComment()));
            }
        }

        // partsOut is local, so clearing it only drops references; its byte arrays are already
        // held by records.
        partsOut.removeAllElements();
    }

    final void appendRecords(Vector partsOut)
    {
        // The walk starts at the journal's current step and follows nextStep until it returns 0; a
        // current step of 0 adds no records.
        for(byte stepIndex = driverData.getStep(); stepIndex != 0; stepIndex = driverData.nextStep(stepIndex))
        {
            appendRecord(stepIndex, partsOut);
        }
    }

  @Override
  protected Vector buildParts()
  {
    try
      {
      // Base header parts come first. Tag 3 is local wall-clock time: the raw zone offset added to
      // UTC milliseconds.
      Vector parts = super.buildParts();

      parts.addElement(PacketCodec.encodeFieldString(tag0, login));
      parts.addElement(PacketCodec.encodeFieldString(tag1, password));
      parts.addElement(PacketCodec.encodeFieldInt(tag2, deviceId));
      parts.addElement(PacketCodec.encodeFieldLong(tag3, System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()));

      parts.addElement(PacketCodec.encodeFieldString(tag5, ServerConfig.emptyText));

      parts.addElement(PacketCodec.encodeFieldByte(tag6, (byte)3));

      // Tag 9 is sent only while ResourceStore reports a pending update. It carries the int stored
      // under key 20007, with 0 as fallback.
      if(ResourceStore.hasPendingUpdate(context))
      {
        parts.addElement(PacketCodec.encodeFieldInt(tag9, ResourceStore.getInt((short) 20007, 0)));
      }

      // Each of the three entries is reported as its flags narrowed to a byte, which keeps only
      // the low 8 bits (0x1FF becomes 0xFF, that is -1), or as 0 when the entry is absent.
      ResourceEntry entry = ResourceStore.getEntry(context, (short) 20000);
      byte entityId = entry == null ? (byte)0 : (byte)entry.flags;
      parts.addElement(PacketCodec.encodeFieldByte(tag11, entityId));

      entry = ResourceStore.getEntry(context, (short) 20001);
      entityId = entry == null ? (byte)0 : (byte)entry.flags;
      parts.addElement(PacketCodec.encodeFieldByte(tag12, entityId));

      entry = ResourceStore.getEntry(context, (short) 20003);
      entityId = entry == null ? (byte)0 : (byte)entry.flags;
      parts.addElement(PacketCodec.encodeFieldByte(tag13, entityId));

      // Journal records are appended directly to parts, after all the fixed fields.
      if(driverData != null)
      {
        appendRecords(parts);
      }

      return parts;
    }
    catch(Exception error)
    {
      // Any failure, including one thrown by appendRecord, is logged, and null is returned instead
      // of a partial list of parts.
      ErrorLog.log("Ошибка при создании пакета: " + getType(), error);
    }

    return null;
  }
}
