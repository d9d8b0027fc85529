package ru.calbeto.taxi.driver.ui;

public class DialogItem extends IndexedRecordEntry {

	/**
	 * Caption, icon type and details are kept for toEntry. The rest goes to the superclass.
	 */
	public DialogItem(int orderId, String caption, int flag, int iconType, String details) {
		super(orderId, flag);
		this.label = caption;
		this.state = iconType;
		this.address = details;
	}

	@Override
	public ListItem toEntry() {
		return new OptionItem(row, label, column, state, address);
	}

	public String label;
	
}
