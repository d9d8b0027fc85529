package ru.calbeto.taxi.driver.ui;

public class IndexedRecordEntry extends RecordEntry
{
	public int row, column;
	
	public IndexedRecordEntry(int row, int column)
	{
		super("", "", 0, 0, 0, "", 0);
		this.row = row;
		this.column = column;
	}

	/**
	 * Row and column become a range placeholder; the empty base fields are never shown.
	 */
	@Override
	public ListItem toEntry()
	{
		return new RangeItem(row, column);
	}
}
