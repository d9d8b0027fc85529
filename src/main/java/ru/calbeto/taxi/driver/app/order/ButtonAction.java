/*
 * Immutable: the three values are fixed in the constructor and only read through getters.
 */
package ru.calbeto.taxi.driver.app.order;

/**
 * How TaxometerManager handles one button action: whether it needs a connection, whether it is
 * sent to the server, and the message code shown offline.
 */
public class ButtonAction {
	private final boolean online;
	private final boolean serverAction;
	private final byte messageCode;

	public ButtonAction(boolean online, boolean serverAction, byte messageCode) {
		this.online = online;
		this.serverAction = serverAction;
		this.messageCode = messageCode;
	}

	public boolean requiresOnline() {
		return online;
	}

	public boolean isServerAction() {
		return serverAction;
	}

	/**
	 * The code stays a signed byte, so a value above 127 reads back negative; for example, 200
	 * reads as -56.
	 */
	public byte getMessageCode() {
		return messageCode;
	}
}
