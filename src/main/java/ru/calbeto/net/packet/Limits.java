/*
 * Holds the chunk size read by ChunkedDataPacket on every build. 32767 equals Short.MAX_VALUE.
 */
package ru.calbeto.net.packet;

public final class Limits {

	/**
	 * Maximum number of bytes a single chunk can contain.
	 */
	public static int chunkSize = 32767;
}
