/*
 * Mutable pair of two strings; the no-argument constructor sets both to "".
 */
package ru.calbeto.taxi.driver.tablecache.pair;

public class StringPair {
	public String first;
	public String second;
	
	public StringPair() {
		this("", "");
	}
	
	public StringPair(String first, String second) {
		this.first = first;
		this.second = second;
	}
}
