/*
 * decode never returns: whatever bytes it gets, it throws UnsupportedOperationException with a
 * fixed message, so callers must expect that exception.
 */
package ru.calbeto.taxi.driver.util;

/**
 * Stands where the codec of the app's own hidden configuration (ServerConfig.getJsonSection) was.
 * That text is not decoded here: decode always fails, so the configuration load fails and is
 * logged, and server addresses come from the "servers" setting instead.
 */
public final class TextCodec {

	public static String decode(byte[] data) {
		throw new UnsupportedOperationException("Встроенная конфигурация не поддерживается");
	}
}
