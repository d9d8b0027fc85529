package ru.calbeto.taxi.driver.ui;

import ru.calbeto.taxi.driver.cache.Record;

/**
 * Callbacks for loading orders: start, finish and error, plus creating or updating the record at a
 * position.
 */
public interface OrderListener {

	void onLoadStarted();
	void onPageSelected(int position);
	Record createOrder(short position, String orderStatus, int versionNumber, boolean isSelected);
	void onError();
	void onLoadFinished();
	void updateOrder(short position, int versionNumber, boolean isSelected);

}
