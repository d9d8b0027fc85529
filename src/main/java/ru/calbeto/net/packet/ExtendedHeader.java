package ru.calbeto.net.packet;

/**
 * Marks packets written with the extended header (start byte 43 and a 4-byte length).
 */
public interface ExtendedHeader {
}
