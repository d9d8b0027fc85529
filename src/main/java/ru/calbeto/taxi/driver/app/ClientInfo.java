package ru.calbeto.taxi.driver.app;

public class ClientInfo {

	/**
	 * These levels are static, so a change applies to every ClientInfo.
	 */
	public static int LOW_LEVEL = 3;
	public static int HIGH_LEVEL = 4;

	public int code;
	public int port;
	public String host;
	public String token;

	public ClientInfo(int code, int port, String host, String token) {
		this.code = code;
		this.port = port;
		this.host = host;
		this.token = token;
	}

}
