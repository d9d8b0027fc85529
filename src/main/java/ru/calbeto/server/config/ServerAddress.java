/*
 * Keeps one server entry (a type code, URL and label) plus an optional comma-separated address
 * list that is handed out one item per call. setAddressText must run first: it splits the text
 * into trimmed, non-empty addresses and puts the cursor before the first one. nextAddress then
 * walks forward, and once it passes the end it clears the list, so isValid turns false and later
 * calls return an empty string.
 */
package ru.calbeto.server.config;

import java.util.Vector;

import ru.calbeto.taxi.driver.util.FormatUtils;

public final class ServerAddress {
	public int type;
	public String url;
	public String label;

	String addressText;
	Vector addresses;
	int index;
	boolean restarted = false;
	boolean wrapped = false;
	
	public ServerAddress(int type, String url) {
		this(type, url, "");
	}

	public ServerAddress(int type, String url, String label) {
		this.type = type;
		this.url = url;
		this.label = label;
	}

	public void setAddressText(String addressText) {
		this.addressText = addressText;
		wrapped = false;
		if(!FormatUtils.isEmpty(this.addressText)) {
			addresses = new Vector();
			String[] splits = this.addressText.trim().split(",");
			for (String address : splits) {
				String cleaned = FormatUtils.isEmpty(address) ? "" : address.replace('\n', ' ').replace('\r', ' ');
				cleaned = cleaned.trim();
				if(!FormatUtils.isEmpty(cleaned))
					addresses.add(cleaned);
			}
			// -1 lets nextAddress pre-increment to 0 on the first call, while Integer.MIN_VALUE
			// marks that no usable address exists. For example, "a, b," yields the list [a, b].
			index = (addresses.size() > 0) ? -1 : Integer.MIN_VALUE;
		} else {
			index = Integer.MIN_VALUE;
		}
	}

	public boolean isValid() {
		return !FormatUtils.isEmpty(addressText) && index != Integer.MIN_VALUE;
	}

	public String nextAddress() {
		String result = "";
		// The end is reached when the next index would fall outside the list. For [a, b], the
		// third call lands here after a and b have been returned.
		if(addresses != null && index + 1 >= addresses.size()) {
			if(!wrapped) {
				wrapped = true;

				// With exactly one address, the first call past the end returns it once more and
				// the following call clears the list. Longer lists are cleared at once, and an
				// empty string is returned.
				if(addresses != null && addresses.size() == 1)
					result = (String) addresses.elementAt(0);
				else {
					addresses = null;
					index = Integer.MIN_VALUE;
					addressText = "";
					restarted = false;
				}

			} else {
				wrapped = false;

				addresses = null;
				index = Integer.MIN_VALUE;
				addressText = "";
				restarted = false;
			}

		} else if(addresses != null) {
			index++;
			result = (String) addresses.elementAt(index);
		}

		return result;
	}
}
