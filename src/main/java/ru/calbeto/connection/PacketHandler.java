package ru.calbeto.connection;

import ru.calbeto.net.packet.Packet;

/**
 * Handlers are tried in order; returning true stops later handlers from seeing the packet.
 */
public interface PacketHandler {
	/**
	 * Возвращает true, если packet можно дальше не обрабатывать
	 */
	public boolean handle(Packet packet);
}
