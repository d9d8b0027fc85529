/*
 * Builds an ordered list of ServerAddress entries from a JSON array and picks the current one
 * through an index stored in SharedPreferences under "active_initial_server". Both
 * getCurrentAddress and advanceIndex reread that stored index rather than trusting the field, so
 * the position survives restarts. advanceIndex moves it round-robin, and getCurrentAddress resets
 * it to 0 when it points past the end.
 */
package ru.calbeto.server.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.taxi.driver.util.Logger;

public class ServerAddressList {
	
	Boolean loaded = false;
	Vector addresses = new Vector(); //список адресов серверов
	int index = -1; //номер текущего адреса

	public ServerAddressList() {
		loaded = true;
	}
	
	/**
	 * Each element needs "address" and "type". A missing key throws JSONException before the type
	 * is checked. The type maps url→0, google_sheet→1, direct→2, intermediate_url→10 and
	 * intermediate_google→11. Both Google types turn the given sheet key into a public spreadsheet
	 * feed URL. Other types are skipped.
	 */
	public ServerAddressList(JSONArray addressArray) throws JSONException {
		this();
		final int len = addressArray.length();
		for (int i = 0; i < len; i++) {
			JSONObject obj = addressArray.getJSONObject(i);
			String address = obj.getString("address");
			if (obj.getString("type").equalsIgnoreCase("url")) {
				addresses.add(new ServerAddress(0, address));
			} else {
				if (obj.getString("type").equalsIgnoreCase("google_sheet")) {
					address = String.format("https://spreadsheets.google.com/feeds/list/%s/od6/public/values?alt=json", address);
					addresses.add(new ServerAddress(1, address));
				} else {
					if(obj.getString("type").equalsIgnoreCase("direct"))
						addresses.add(new ServerAddress(2, address));
					else if(obj.getString("type").equalsIgnoreCase("intermediate_url"))
						addresses.add(new ServerAddress(10, address));
					else if(obj.getString("type").equalsIgnoreCase("intermediate_google"))
						addresses.add(new ServerAddress(11, String.format("https://spreadsheets.google.com/feeds/list/%s/od6/public/values?alt=json", address)));
				}
			}
		}
	}
	
	/**
	 * Переходит к следующему адресу в последовательности массива серверов и сохраняет позицию
	 */
	public void advanceIndex(Context context, SharedPreferences prefs) {
		// The stored value is read, not the field. With 3 entries, a stored 2 wraps to 0 and a
		// stored 0 becomes 1. With an empty list, size-1 is -1, so 0 is saved.
		index = prefs.getInt("active_initial_server", 0); 
		if (index >= addresses.size()-1) //если достигли конца массива
			index = 0;
		else
			index++;
		prefs.edit().putInt("active_initial_server", index).commit(); //сохр. позицию
	}
	
	public boolean hasAddresses() {
		return addresses != null && addresses.size() > 0;
	}
		
	/**
	 * A stored index past the end (for example after the list shrank) is reset to 0 and saved. If
	 * the list is empty, get(0) throws; the exception is logged and null is returned.
	 */
	public synchronized ServerAddress getCurrentAddress(Context context, SharedPreferences prefs) {
		ServerAddress result = null;
		try {
			index = prefs.getInt("active_initial_server", 0); 
			if (index > addresses.size()-1) {//если вышли за конец массива
				index = 0;
				prefs.edit().putInt("active_initial_server", 0).commit(); //сохр. позицию
			}
			result = (ServerAddress) addresses.get(index);
		} catch (Exception e) {
			Logger.logException(e);
		}
		
		return result;
	}
}
