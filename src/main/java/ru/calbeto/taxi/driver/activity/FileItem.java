/*
 * Row record for the file browser: type 1 is a file and 2 a folder, with a display name and a
 * path.
 */
package ru.calbeto.taxi.driver.activity;

class FileItem {

	public int type; // 1-файл, 2-папка
	public String name;
	public String path;
	final ActivitySelectFile owner;

	public FileItem(ActivitySelectFile owner, int type, String name, String path) {
		this.owner = owner;
		this.type = type;
		this.name = name;
		this.path = path;
	}
}
