/*
 * Runnable that sends one packet, with its optional callback, through a SocketConnection when some
 * thread runs it.
 */
package ru.calbeto.connection;

import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketListener;
import ru.calbeto.taxi.driver.util.ErrorLog;

/**
 * Задача для отправки пакета серверу
 */
class SendTask implements Runnable {

	final SocketConnection channel;
	final Packet packet;
	final PacketListener callback;

	SendTask(SocketConnection channel, Packet packet, PacketListener callback) {
		this.channel = channel;
		this.packet = packet;
		this.callback = callback;
	}

	/**
	 * Any exception from send is logged with the packet type and swallowed, so the thread running
	 * the task goes on.
	 */
	@Override
	public void run() {
		try {
			channel.send(packet, callback);
		} catch (Exception e) {
			ErrorLog.log("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c \u043f\u0430\u043a\u0435\u0442 \u0441 id=" + packet.getType(), e);
		}
	}
}
