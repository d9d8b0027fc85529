/*
 * Incoming packet of type 41 that decodes two ints, a double and a string from tags 0 to 3. Tag
 * 0xF8 is skipped here rather than passed to ParsedPacket.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

public class PacketType41 extends ParsedPacket
{
  final short intTag    = 0;
  final short intTag2   = 1;
  final short doubleTag = 2;
  final short stringTag = 3;

  public int intValue;
  public int intValue2;
  public double doubleValue;
  public String stringValue;
  /**
   * These flags tell a received 0 apart from a missing field for intValue and doubleValue.
   * intValue2 and stringValue have no such flag, so a missing field leaves 0 or null.
   */
  public boolean hasIntValue;
  public boolean hasDoubleValue;

  public PacketType41(byte[] data) throws PacketException
  {
    super(data);

    type = 0x29;
  }

  @Override
  protected void parseField(int tag, byte[] bytes) throws PacketException
  {
    switch(tag)
    {
      case 0xF8:
        //поле игнорируется
        break;

      case intTag:
        intValue = PacketCodec.readInt(bytes);
        hasIntValue = true;
      break;

      case intTag2:
        intValue2 = PacketCodec.readInt(bytes);
        break;

      case doubleTag:
        doubleValue = PacketCodec.readDouble(bytes);
        hasDoubleValue = true;
      break;

      case stringTag:
        stringValue = PacketCodec.readString(bytes);
      break;

      default:
        super.parseField(tag, bytes);
    }
  }
}
