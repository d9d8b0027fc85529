/*
 * Maps a list position, or a ListEntry, to an int index.
 */
package ru.calbeto.taxi.driver.ui;

public interface ItemMapper {
	
	public int mapIndex(int position);
	public int mapEntry(ListEntry entry);

}
