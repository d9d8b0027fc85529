/*
 * Declares the callbacks the order logic uses on the driver screen: it loads order details for a
 * Tariff into a TaxometerController, shows tariff messages, feeds the meter an action id with a
 * position and accuracy, saves order state with idle time and costs, shows list dialogs, plays
 * signals, sends actions, text and commands, and resets or finishes the order. It also extends
 * IntentLauncher.
 */
package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.taxi.driver.app.fare.TaxometerController;
import ru.calbeto.taxi.driver.ui.IntentLauncher;
import ru.calbeto.taxi.driver.ui.ItemListView;

public interface AppView extends IntentLauncher {
    TaxometerController loadOrderDetails(Tariff tariff);

    void showTariffMessage(byte mode, String message);

    void showTariffMessageWithLevel(byte level, String orderId, byte state);

    void updateMeter(int actionId, double lat, double lon, int accuracy);

    void setOrderFlags(int flags, boolean cancelled, boolean waiting);

    void notifyOrderEvent(long itemId, String message);

    void saveOrderState(String orderId, Tariff tariff, int idleMillis, double minPrice, double servicesCost, double lateCost);

    void setMode(int mode);

    void showDialog(ItemListView list);

    void playSignal(int signal);

    void setCounter(int counter);

    void sendAction(int actionId);

    void runCommand(String command);

    void sendText(String text);

    boolean isTaximeterActive();

    boolean isConnected();

    void resetOrder();

    void finishOrder();
}
