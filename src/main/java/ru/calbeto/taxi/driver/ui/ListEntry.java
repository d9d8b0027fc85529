/*
 * Plain list choice with an id, a name, a sort order, a priority and a description.
 */
package ru.calbeto.taxi.driver.ui;

public class ListEntry {

	public int priority;
	public int id;
	public String name;
	public int order;
	public String description;
	
	/**
	 * The shorter constructors chain to the full one, setting priority to 0 and description to an
	 * empty string.
	 */
	public ListEntry(int id, String title, int order) {
		this(id, 0, title, order);
	}
	
	public ListEntry(int id, int priority, String name, int order) {
        this(id, priority, name, "", order);
    }

    public ListEntry(int id, int priority, String name, String description, int order) {
        this.id = id;
        this.priority = priority;
        this.name = name;
        this.description = description;
        this.order = order;
    }
	
}
