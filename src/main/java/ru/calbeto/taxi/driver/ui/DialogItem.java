/*
 * Indexed record entry holding a caption, an icon type and a details text, turned into an
 * OptionItem with the same table id and hash.
 */
package ru.calbeto.taxi.driver.ui;

public class DialogItem extends IndexedRecordEntry {

	public DialogItem(int tableId, String caption, int hash, int iconType, String details) {
		super(tableId, hash);
		this.label = caption;
		this.state = iconType;
		this.address = details;
	}

	@Override
	public ListItem toEntry() {
		return new OptionItem(tableId, label, hash, state, address);
	}

	public String label;
	
}
