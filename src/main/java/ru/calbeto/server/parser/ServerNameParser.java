/*
 * Extends the base response parsing to pick up a server name from the answer, preferring the
 * "server" key over "srv".
 */
package ru.calbeto.server.parser;

import lombok.SneakyThrows;
import org.json.JSONObject;

import ru.calbeto.http.request.ServerResponse;

public class ServerNameParser extends ServerResponse {

	String server;
	
	public ServerNameParser(String serverAnswer) {
		super(serverAnswer);
	}
	@Override
	@SneakyThrows
	protected void parseResponse(JSONObject serverAnswer) {
		super.parseResponse(serverAnswer);	
		if(serverAnswer.has("server")) {
			// If neither key is present, server stays null and getServer returns null.
			server = serverAnswer.getString("server");
		} else if(serverAnswer.has("srv")) {
			server = serverAnswer.getString("srv");
		}
	}
	
	public String getServer() {
		return server;
	}
}
