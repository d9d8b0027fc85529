/*
 * Incoming packet of type 44 in which every tag-0 field is one Route. Each is decoded with
 * Route.parse and added in arrival order; other tags go to ParsedPacket.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Vector;

import ru.calbeto.net.packet.ExtendedHeader;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.ParsedPacket;
import ru.calbeto.taxi.driver.app.order.Route;

public class ItemListPacket extends ParsedPacket implements ExtendedHeader
{
  protected final byte typeCode = (byte) 0;

  public Vector<Route> items;

  public ItemListPacket(byte[] data) throws PacketException
  {
    super(data);

    type = (byte) 44;
  }

  @Override
  protected void parseField(int tag, byte[] bytes) throws PacketException
  {
    switch(tag)
    {
      case typeCode:
        // The list is created on the first route, so items stays null when the packet holds none.
        if(items == null)
        {
          items = new Vector<Route>();
        }
        items.add(Route.parse(bytes));
        break;

      default:
        super.parseField(tag, bytes);
    }
  }

}
