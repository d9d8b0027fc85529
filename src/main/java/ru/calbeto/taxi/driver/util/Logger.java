/*
 * Wraps android.util.Log under one fixed tag and adds long toasts, one of which also logs at debug
 * level.
 */
package ru.calbeto.taxi.driver.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import ru.calbeto.taxi.driver.AppConfig;

public class Logger {
	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	public static void toastAndLog(Context context, String text) {
		toast(context, text);
		logDebug(text);
	}
	
	public static void logError(String text) {
		// Null or empty text is skipped.
		if (!TextUtils.isEmpty(text)) {
			Log.e("MaximaTaxi.Driver", text);
		}
	}
	
	public static void logError(String text, Throwable exception) {
		// The joined text is never empty, so this always logs; exception must be non-null, since
		// its getMessage is called.
		logError(text + "\n" + exception.getMessage());
		exception.printStackTrace();
	}
	
	public static void logInfo(String text) {
		Log.i("MaximaTaxi.Driver", text);
	}
	
	public static void logVerbose(String text) {
		Log.v("MaximaTaxi.Driver", text);
	}
	
	public static void logWarning(String text) {
		Log.w("MaximaTaxi.Driver", text);
	}
	
	public static void logDebug(String text) {
		Log.d("MaximaTaxi.Driver", text);
	}
	
	public static void logDebug(String text, Throwable exception) {
		logDebug(text + "\n" + exception.getMessage());
		exception.printStackTrace();
	}
	
	public static void logDebugIfEnabled(String text) {
		// Debug output only when AppConfig reports debug mode.
		if (AppConfig.isDebug()) {
			logDebug(text);
		}
	}

	public static void logException(Exception e) {
		// The empty text makes the logged line start with the newline before the exception
		// message.
		logError("", e);
	}

}
