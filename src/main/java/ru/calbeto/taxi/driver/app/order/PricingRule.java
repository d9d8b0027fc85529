/*
 * Immutable: the constructor fixes all four values. Only the action id is widened when read; the
 * message code stays a signed byte.
 */
package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.taxi.driver.util.UnsignedBytes;

/**
 * One button action from settings tag 8: the action id, whether it needs a connection, whether
 * the server carries it out, and the message code it sends.
 */
public class PricingRule {

	private final byte actionId;
	private final boolean online;
	private final boolean serverAction;
	private final byte messageCode;

	public PricingRule(byte actionId, boolean online, boolean serverAction, byte messageCode) {
		this.actionId = actionId;
		this.online = online;
		this.serverAction = serverAction;
		this.messageCode = messageCode;
	}

	/**
	 * Unsigned, as the action ids it is looked up by (250, 255) are.
	 */
	public int getActionId() {
		// Example: id 250 is stored as the byte -6 and read back here as 250.
		return UnsignedBytes.toUnsigned(actionId);
	}

	public boolean requiresOnline() {
		return online;
	}

	public boolean isServerAction() {
		return serverAction;
	}

	public byte getMessageCode() {
		// Signed, unlike the id, so a code of 200 reads as -56.
		return messageCode;
	}
}
