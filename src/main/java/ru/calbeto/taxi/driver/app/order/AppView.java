package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.taxi.driver.app.fare.TaxometerController;
import ru.calbeto.taxi.driver.ui.IntentLauncher;
import ru.calbeto.taxi.driver.ui.ItemListView;

/**
 * Callbacks the order and taximeter code uses to drive the screen. Any implementation must also
 * work as an IntentLauncher.
 */
public interface AppView extends IntentLauncher {
    TaxometerController loadOrderDetails(Tariff tariff);

    void showTariffMessage(byte mode, String message);

    void showTariffMessageWithLevel(byte level, String message, byte priority);

    void updateMeter(int phase, double distance, double rate, int amount);

    void setOrderFlags(int flags, boolean cancelled, boolean waiting);

    void notifyOrderEvent(long time, String code);

    void saveOrderState(String orderId, Tariff tariff, int phase, double lat, double lon, double altitude);

    void setStatus(int phase);

    void showDialog(ItemListView list);

    void setStage(int phase);

    void setPaymentType(int choice);

    void setTariffZone(int zoneId);

    void displayHint(String message);

    void showToast(String message);

    boolean isTaximeterActive();

    void resetOrder();

    void finishOrder();
}
