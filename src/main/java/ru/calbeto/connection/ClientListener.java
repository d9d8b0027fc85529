package ru.calbeto.connection;

import ru.calbeto.net.packet.Packet;

/**
 * Интерфейс нужен для получения событий подключения
 */
public interface ClientListener {
	abstract public void onError(Exception e);
	/**
	 * Besides the exception, the listener gets the packet that failed and a retry flag.
	 */
	abstract public void onSendFailed(Exception e, Packet pk, boolean retry);
	abstract public void onNotConnected(Packet packet);

    abstract public boolean isServerResponding();
	/**
	 * Called after the reader drops the connection because isServerResponding() turned false.
	 */
	abstract public void onPingTimeout();

	/**
	 * Lifecycle and traffic notifications; onConnected and onNextAddress carry the address, onWarning plain text.
	 */
	abstract public void onPacketSent(Packet packet);
	abstract public void onConnecting();
	abstract public void onDisconnected();
	abstract public void onBadPacketStart();
	abstract public void onClosing();
	abstract public void onConnected(String address);
	abstract public void onNextAddress(String address);
	abstract public void onWarning(String message);
}
