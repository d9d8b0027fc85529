/*
 * Incoming packet of type 80 that decodes two ints and a string from tags 1, 2 and 3. Other tags
 * go to ParsedPacket, and missing fields leave 0 or null.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

public class PacketType80 extends ParsedPacket
{
  /**
   * These byte constants widen to int in the switch, so tag values 1 to 3 match, and being final
   * constants they are valid case labels.
   */
  protected final byte intTag    = (byte) 1;
  protected final byte intTag2   = (byte) 2;
  protected final byte stringTag = (byte) 3;

  public int    intValue;
  public int    intValue2;
  public String stringValue;

  public PacketType80(byte[] data) throws PacketException
  {
    super(data);

    type = (byte) 0x50;
  }

  @Override
  protected void parseField(int tag, byte[] bytes) throws PacketException
  {
    switch(tag)
    {
      case intTag:
        intValue = PacketCodec.readInt(bytes);
        break;

      case intTag2:
        intValue2 = PacketCodec.readInt(bytes);
        break;

      case stringTag:
        stringValue = PacketCodec.readString(bytes);
        break;

      default:
        super.parseField(tag, bytes);
    }
  }
}
