/*
 * Callbacks the processor uses to open and close screens, show timed messages, send command
 * packets, and register itself for connection state changes when attached.
 */
package ru.calbeto.taxi.driver.app;

import ru.calbeto.connection.StateListener;
import ru.calbeto.net.packet.Packet;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ItemListView;

public interface PhotoInspectionListener {
    void onDialogClosed(BaseItem item);

    void onScreenOpened(ItemListView screen);

    void showMessage(String title, String message, int duration);

    void onProcessorReady(StateListener stateListener);

    void sendCommand(Packet packet);
}
