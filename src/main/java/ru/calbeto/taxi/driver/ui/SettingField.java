/*
 * Base for editable settings. It holds an id, a data type code, a name and an untyped value;
 * subclasses cast the value, encode it with toBytes and render it with getDisplayValue.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

public abstract class SettingField {

	byte dataType;
	
	String name;
	
	int id;
	
	/**
	 * Untyped: each subclass casts it to what it expects, and setValue stores any object
	 * unchecked.
	 */
	Object value;

	public SettingField(int id, byte dataType, String name, Object value) {
		this.id = id;
		this.dataType = dataType;
		this.name = name;
		this.value = value;
	}
	
	public int getId() {
		return id;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public byte getDataType() {
		return dataType;
	}
	
	public Object getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}
	
	public abstract byte[] toBytes();
	
	public abstract String getDisplayValue(Context context);
}
