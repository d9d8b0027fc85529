/*
 * Setting for picking several keys from a list of StringPair choices, where first is the key and
 * second the shown label. Selected keys start from a ";"-separated string, are encoded back the
 * same way, and are shown as labels. Parallel name and checked arrays support a multi-choice
 * dialog.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import java.util.Vector;

import ru.calbeto.net.packet.PacketCodec;
import ru.calbeto.taxi.driver.tablecache.pair.StringPair;
import ru.calbeto.taxi.driver.util.FormatUtils;

public class MultiChoiceSetting extends SettingField {

	public Vector selected;
	public Vector choices;
	public boolean ordered;
		
	public MultiChoiceSetting(int value, String name, Object initialValue, Vector choices, boolean ordered) {
		super(value, (byte) 8, name, initialValue);
		this.choices = choices;
		this.ordered = ordered;
		// The initial value must be a String or null; e.g. "a;c" gives selected [a, c].
		String initialText = (String) initialValue;
		
		selected = new Vector();
		
		if (!FormatUtils.isEmpty(initialText)) {
			String[] valuesArray = initialText.split(";");
			if (valuesArray != null) {
				for (int i = 0; i < valuesArray.length; i++) {
					selected.addElement(valuesArray[i]);
				}
			}
		}
	}

	@Override
	public byte[] toBytes() {
		// Joins the keys with ";" and no separator before the first; e.g. [a, c] encodes as string
		// field 2 holding "a;c".
		String text = new String();
		for (int i = 0; i < selected.size(); i++) {
			if (FormatUtils.isEmpty(text)) {
				text = (String) selected.elementAt(i);
			}
			else {
				text += ";"+((String) selected.elementAt(i));
			}
		}
		return PacketCodec.encodeFieldString(2, text);
	}
	
	@Override
	public String getDisplayValue(Context context) {
		String result = new String();
		// Labels follow the order of choices, not the order of selection; e.g. choices
		// (a,A),(b,B),(c,C) with [c, a] selected shows "A; C".
		for (int i = 0; i < choices.size(); i++) {
			if (selected.contains((((StringPair) choices.elementAt(i)).first))) {
				if (FormatUtils.isEmpty(result)) {
					result = ((StringPair) choices.elementAt(i)).second;
				} 
				else {
					result += "; " + ((StringPair) choices.elementAt(i)).second;
				}
			}
		}
		return result;
	}
	
	public void clearSelection() {
		selected.clear();
	}
	
	/**
	 * Replaces the whole selection with the single choice at pos.
	 */
	public void toggleChoice(int pos) {
		clearSelection();
		selectChoice(pos);
	}
	
	public void selectChoice(int pos) {
		// Adds the key with no duplicate check, so selecting the same position twice stores it
		// twice.
		selected.add(((StringPair) choices.get(pos)).first);
	}
	
	public CharSequence[] getChoiceNames() {
		String[] names = new String[choices.size()];
		for (int i = 0; i < choices.size(); i++) {
			names[i] = ((StringPair) choices.elementAt(i)).second;
		}
		return names;
	}
	
	/**
	 * Index i matches choices index i and getChoiceNames index i; e.g. the example above gives
	 * [true, false, true].
	 */
	public boolean[] getCheckedStates() {
		boolean[] result = new boolean[choices.size()];
		for (int i = 0; i < choices.size(); i++) {
			result[i] = selected.contains((((StringPair) choices.elementAt(i)).first));
		}
		return result;
	}
}
