/*
 * Callback for two kinds of failure; PacketProcessor passes pollPacket parse failures to
 * handleParseError.
 */
package ru.calbeto.connection;

import ru.calbeto.net.packet.PacketException;

/**
 * Для обработки ошибки соединения
 */
public interface ErrorHandler {
	public void handleError(Throwable t);
	public void handleParseError(PacketException ex);
}
