/*
 * Incoming packet of type 42 that decodes an id, a byte result widened to int, a title and a
 * comment from tagged fields. Any other tag goes to the ParsedPacket handler, and absent fields
 * keep 0 or null.
 */
package ru.calbeto.taxi.driver.message;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;

public class ItemInfoPacket extends ParsedPacket
{
  /**
   * These tag fields are final with constant initializers, which makes them compile-time constants
   * that can serve as switch case labels.
   */
  final short idTag     = 1;
  final short resultTag = 2;
  final short titleTag  = 3;
  final short commentTag= 4;

  public int    id;
  public int    result;
  public String titleText;
  public String commentText;

  public ItemInfoPacket(byte[] data) throws PacketException
  {
    super(data);

    type = (byte) 42;
  }

  @Override
  protected void parseField(int tag, byte[] bytes) throws PacketException
  {
    switch(tag)
    {
      case idTag:
        id = PacketCodec.readInt(bytes);
        break;

      case resultTag:
        result = PacketCodec.readByte(bytes);
        break;

      case titleTag:
        titleText = PacketCodec.readString(bytes);
        break;

      case commentTag:
        commentText = PacketCodec.readString(bytes);
        break;

      default:
        super.parseField(tag, bytes);
    }
  }

}
