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
	abstract public void onPacketReceived(Packet packet);

    abstract public boolean isReady();
	/**
	 * Called after the reader drops the connection because isReady() turned false.
	 */
	abstract public void onPingTimeout();

	/**
	 * Lifecycle and traffic notifications; the string callbacks carry plain text.
	 */
	abstract public void onPacketSent(Packet packet);
	abstract public void onConnected();
	abstract public void onDisconnected();
	abstract public void onStarted();
	abstract public void onStopped();
	abstract public void onStatus(String message);
	abstract public void onInfo(String message);
	abstract public void onWarning(String message);
}
