package ru.calbeto.taxi.driver.app;

public interface ResultCallback {
	void notifyProgress(int current, int total);

	void notifyFiles(String[] items, int index, int count);
}
