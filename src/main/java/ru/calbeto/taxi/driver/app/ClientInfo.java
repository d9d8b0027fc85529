package ru.calbeto.taxi.driver.app;

public class ClientInfo {

	/**
	 * These results are static, so a change applies to every ClientInfo.
	 */
	public static int RESULT_ACCEPTED = 3;
	public static int RESULT_REFUSED = 4;

	public int id;
	public int result;
	public String title;
	public String message;

	public ClientInfo(int id, int result, String title, String message) {
		this.id = id;
		this.result = result;
		this.title = title;
		this.message = message;
	}

}
