package ru.calbeto.taxi.driver.ui;

public class IndexedRecordEntry extends RecordEntry
{
	public int tableId, hash;
	
	public IndexedRecordEntry(int tableId, int hash)
	{
		super("", "", 0, 0, 0, "", 0);
		this.tableId = tableId;
		this.hash = hash;
	}

	/**
	 * Table id and hash become a range placeholder; the empty base fields are never shown.
	 */
	@Override
	public ListItem toEntry()
	{
		return new RangeItem(tableId, hash);
	}
}
