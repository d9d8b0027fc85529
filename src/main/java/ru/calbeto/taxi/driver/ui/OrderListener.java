package ru.calbeto.taxi.driver.ui;

import ru.calbeto.taxi.driver.cache.Record;

/**
 * Callbacks for loading: start, done and finish, plus reading a row of a server table and asking
 * for a table, each by table id and the hash held for it.
 */
public interface OrderListener {

	void onLoadStarted();
	void onPageSelected(int position);
	Record loadTableRow(short tableId, String rowName, int hash, boolean checkHash);
	void onLoadDone();
	void onLoadFinished();
	void loadTable(short tableId, int hash, boolean checkHash);

}
