/*
 * Incoming packet of type 25 holding a single boolean from field tag 0. flag stays false when that
 * field is absent, and other tags go to ParsedPacket.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

public class PacketType25 extends ParsedPacket
{
  public boolean flag;

  public PacketType25(byte[] data) throws PacketException
  {
    super(data);

    type = 0x19; //25
  }

  @Override
  protected void parseField(int tag, byte[] bytes) throws PacketException
  {
    switch(tag)
    {
      case 0:
        flag = PacketCodec.readBoolean(bytes);
        break;

      default:
        super.parseField(tag, bytes);
    }
  }
}
