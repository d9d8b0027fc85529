/*
 * Thin front for Logger's error level. Each overload forwards its text and optional throwable, and
 * the three-argument form puts the tag in front of the text. The IfEnabled variants drop the call
 * unless AppConfig reports debug mode.
 */
package ru.calbeto.taxi.driver.util;

import ru.calbeto.taxi.driver.AppConfig;

/**
 * Error reports from the app's code. Everything goes to Logger at error level; a tag given by the
 * caller is put in front of the text, since Logger writes under one shared tag.
 */
public final class ErrorLog {

	public static void log(String message) {
		Logger.logError(message);
	}

	public static void log(String message, Throwable error) {
		Logger.logError(message, error);
	}

	public static void log(String tag, String message, Throwable error) {
		// Example: tag "Net" with message "timeout" is logged as "Net: timeout".
		Logger.logError(tag + ": " + message, error);
	}

	/**
	 * Logged only while debug output is on (AppConfig.isDebug).
	 */
	public static void logErrorIfEnabled(String message) {
		if (AppConfig.isDebug()) {
			log(message);
		}
	}

	public static void logErrorIfEnabled(String message, Throwable error) {
		if (AppConfig.isDebug()) {
			log(message, error);
		}
	}
}
