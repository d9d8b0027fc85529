/*
 * Reads the title of the first row of a Google Sheets JSON feed into title. It parses the raw
 * answer itself instead of passing it to the base constructor, and on any error it records the
 * failure in the inherited failed and text fields.
 */
package ru.calbeto.server.parser;

import org.json.JSONArray;
import lombok.SneakyThrows;
import org.json.JSONObject;

import ru.calbeto.http.request.ServerResponse;
import ru.calbeto.taxi.driver.util.Logger;

public class GoogleSheetTitleParser extends ServerResponse {
	public String title;

	public GoogleSheetTitleParser(String serverAnswer) {
		try {
			JSONObject responseObject = new JSONObject(serverAnswer);
			if(responseObject == null)
				throw new NullPointerException("No server answer");
			
			parseResponse(responseObject);
		} catch (Exception e) {
			Logger.logException(e);
			failed = true;
			text = e.getMessage();
		} 
	}
	
	@Override
	@SneakyThrows
	protected void parseResponse(JSONObject serverAnswer) {
		// title stays "" when feed, feed.entry or its first element is missing; otherwise it is
		// feed.entry[0].title.$t. SneakyThrows lets JSONException escape this override without
		// being declared.
		title = "";
		if(serverAnswer.has("feed")) {
			if(serverAnswer.getJSONObject("feed").has("entry")) {
				JSONArray entries = serverAnswer.getJSONObject("feed").getJSONArray("entry");
				if(entries.length() > 0) {
					JSONObject titleNode = entries.getJSONObject(0);
					title = titleNode.getJSONObject("title").getString("$t");
				}
			}
		}
	}
}
