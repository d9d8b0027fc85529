/*
 * Serializes a session id, an optional sequence number and a byte payload into an extended-header
 * packet of type 26, cutting the payload into consecutive tag 2 fields of at most Limits.chunkSize
 * bytes. parseField reverses this by appending every payload field in the order it arrives.
 */
package ru.calbeto.net.packet;

import java.util.Vector;

/**
 * Packet carrying a byte payload, written in chunks of at most {@link Limits#chunkSize} bytes.
 */
public class ChunkedDataPacket extends Packet implements ExtendedHeader {

	private final byte idTag = 1;
	private final byte payloadTag = 2;
	private final byte sequenceTag = 3;
	int sessionId;
	byte[] payload;
	int sequence;

	public ChunkedDataPacket(int sequenceId, int sessionId, byte[] payload) {
		this.sessionId = sessionId;
		this.payload = payload;
		sequence = sequenceId;
		type = 26;
	}

	protected void parseField(int tag, byte[] data) throws PacketException {
		switch (tag) {
			case idTag:
				sessionId = PacketCodec.readInt(data);
				break;
			case payloadTag:
				// Each further payload field is appended after the bytes already held, so chunks
				// must be parsed in the order they were written.
				if (payload == null)
					payload = PacketCodec.extractBytes(data);
				else {
					byte[] newPayload = PacketCodec.extractBytes(data);
					byte[] buffer = new byte[payload.length + newPayload.length];
					System.arraycopy(payload, 0, buffer, 0, payload.length);
					System.arraycopy(newPayload, 0, buffer, payload.length, newPayload.length);
					payload = buffer;
				}
				break;
			case sequenceTag:
				sequence = PacketCodec.readInt(data);
				break;
			default:
				super.parseField(tag, data);
				break;
		}
	}

	protected Vector buildParts() {
		Vector parts = super.buildParts();
		parts.addElement(PacketCodec.encodeFieldInt(idTag, sessionId));
		// A zero sequence is left out of the packet.
		if (sequence != 0)
			parts.addElement(PacketCodec.encodeFieldInt(sequenceTag, sequence));

		int i = 0;
		// The strict comparison keeps the tail for the final write below. With chunkSize 32767 and
		// 70000 bytes, the loop emits two full chunks and the tail carries 4466 bytes. A payload
		// of exactly 32767 bytes goes out as one chunk, and an empty payload as one empty field.
		while ((payload.length > i + Limits.chunkSize)) {
			byte[] part = new byte[Limits.chunkSize];
			System.arraycopy(payload, i, part, 0, Limits.chunkSize);
			parts.addElement(PacketCodec.encodeFieldBytes(payloadTag, part));
			i += Limits.chunkSize;
		}
		byte[] part = new byte[payload.length - i];
		System.arraycopy(payload, i, part, 0, payload.length - i);
		parts.addElement(PacketCodec.encodeFieldBytes(payloadTag, part));
		return parts;
	}
}
