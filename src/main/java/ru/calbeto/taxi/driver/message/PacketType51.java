/*
 * Incoming packet of type 51 that reads a long from tag 0xFC into the inherited timestamp,
 * discards tags 0xFD and 0xFE, and passes all other tags to ParsedPacket.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

public class PacketType51 extends ParsedPacket
{
  public PacketType51(byte[] data) throws PacketException
  {
    super(data);

    type = 0x33; //51
  }

  @Override
  protected void parseField(int tag, byte[] bytes) throws PacketException
  {
    switch(tag)
    {
      case 0xFC:
        timestamp = PacketCodec.readLong(bytes);
        break;

      case 0xFD:
      case 0xFE:
        break;

      default:
        super.parseField(tag, bytes);
    }
  }
}
