/*
 * Outgoing packet of type 35 whose only payload, after the base parts, is one int under field tag
 * 0.
 */
package ru.calbeto.taxi.driver.message;

import java.util.Vector;

import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketCodec;

public class PacketType35 extends Packet
{

  private final int intValue;

  public PacketType35(int intValue)
  {
    this.type      = (byte) 0x23;
    this.intValue = intValue;
  }

  @Override
  protected Vector buildParts()
  {
    Vector parts = super.buildParts();

    parts.add(PacketCodec.encodeFieldInt(0, intValue));
    return parts;
  }
}
