/*
 * Queries the SMS inbox provider for body and date inside a time window, newest first. Returns the
 * first body the regex matches in full, wrapped in a FoundMessage.
 */
package ru.calbeto.taxi.driver.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Looks through the SMS inbox, through the content resolver, for a message whose text matches a
 * pattern.
 */
public class MessageFinder {

	static final Uri inboxUri = Uri.parse("content://sms/inbox");

	/**
	 * The newest message received from since to now whose whole text matches regex; at most max
	 * messages are looked at, newest first. Null when none matches or the inbox can't be read.
	 */
	public static FoundMessage findMessage(Context context, String regex, long now, long since, int max) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(inboxUri, new String[] {"body", "date"},
					"date >= ? AND date <= ?", new String[] {String.valueOf(since), String.valueOf(now)}, "date DESC");
			if (cursor != null) {
				int bodyColumn = cursor.getColumnIndex("body");
				// max is checked before moveToNext, so a max of zero or below reads no row; the
				// date window is already applied by the query.
				for (int i = 0; i < max && cursor.moveToNext(); i++) {
					String body = cursor.getString(bodyColumn);
					if (body != null && Pattern.matches(regex, body)) {
						return new FoundMessage(body);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a refused read permission or an invalid regex, is logged and
			// ends in null; the finally still closes the cursor, also after the early return.
			ErrorLog.log("Ошибка при поиске SMS во входящих", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
