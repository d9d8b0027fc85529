/*
 * Callback that reports either a command result for a view, or items selected for a command and
 * operation.
 */
package ru.calbeto.taxi.driver.app;

public interface ResultCallback {
	void notifyCommand(int commandId, int viewId);

	void notifyItemsSelected(String[] items, int commandId, int operationId);
}
