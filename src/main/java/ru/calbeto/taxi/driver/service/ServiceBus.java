/*
 * Screens reach the service through one shared instance that getInstance creates on first use.
 * TaxiService hands itself over with attach, and until then every call that needs the server or
 * the current state does nothing. Each UI message is copied to every registered Handler as an
 * android.os.Message whose what is the Message2 code, so each screen handles it on its own looper.
 * A view passed to openView or dispatch stays in the id table until closeView removes it. findItem
 * looks there first and then at the service's current state.
 */
package ru.calbeto.taxi.driver.service;

import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import app.mms.MmsQueue;

import ru.calbeto.net.packet.CommandPacket;
import ru.calbeto.net.packet.ItemListPacket;
import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.TextPacket;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.app.PhotoInspectionProcessor;
import ru.calbeto.taxi.driver.app.fare.TariffInfo;
import ru.calbeto.taxi.driver.app.order.OrderJournal;
import ru.calbeto.taxi.driver.app.order.TaxometerManager;
import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.message.NameMessage;
import ru.calbeto.taxi.driver.state.AppState;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * The screens' way to the service: UI messages (Message2 in android.os.Message.obj) go to every
 * registered Handler on its own thread, commands and texts go to the server through the attached
 * TaxiService, and views opened outside the current state are kept here by id.
 */
public class ServiceBus {
    /**
     * Created on the first getInstance call. getInstance is synchronized, so two threads calling
     * it at once still share one bus.
     */
    static ServiceBus instance;

    /**
     * Set by attach from TaxiService.onCreate. While it is null, the checks in the methods below
     * turn server, broadcast and state calls into no-ops.
     */
    TaxiService service;
    /**
     * Guarded by synchronizing on the Vector itself, so add, remove and the snapshot in deliver
     * never interleave.
     */
    final Vector handlers = new Vector();
    /**
     * Keyed by the item's id boxed as Long. Hashtable refuses null values, which is why keepView
     * drops a null item.
     */
    final Hashtable views = new Hashtable();
    /**
     * Only setAlertEnabled writes it, so it holds what the driver last asked for, not anything the
     * server answered.
     */
    boolean alertActive = false;

    public static synchronized ServiceBus getInstance() {
        if (instance == null) {
            instance = new ServiceBus();
        }
        return instance;
    }

    public void attach(TaxiService service) {
        this.service = service;
    }

    /**
     * Tells a newly bound screen the state of the link, if a session was opened.
     */
    public void refresh() {
        // sessionStarted stays true after the first accepted login. A screen bound after the link
        // dropped therefore gets 27, while before any login it gets nothing.
        if (service != null && service.sessionStarted) {
            post(new Message2(service.isOnline() ? 26 : 27));
        }
    }

    // --- handlers ---

    /**
     * The flag is the callers' pairing mark; a handler is kept once whatever it says.
     */
    public void registerHandler(Handler handler, boolean replace) {
        addHandler(handler, replace);
    }

    public void addHandler(Handler handler) {
        addHandler(handler, false);
    }

    public void addHandler(Handler handler, boolean replace) {
        synchronized (handlers) {
            // Handler does not override equals, so contains compares identity. A handler
            // registered twice is kept once and gets each message once, and null is ignored.
            if (handler != null && !handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    public void removeHandler(Handler handler, boolean replace) {
        synchronized (handlers) {
            // Removing a handler that was never added changes nothing. Messages deliver has
            // already queued on a removed handler still arrive.
            handlers.remove(handler);
        }
    }

    // --- UI messages ---

    /**
     * Message2 goes to the handlers; a view is opened.
     */
    public void post(Object message) {
        // A BaseItem goes through openView, which keeps it and then comes back here with a
        // Message2 of code 13.
        if (message instanceof Message2) {
            deliver((Message2) message, 0);
        } else if (message instanceof BaseItem) {
            openView((BaseItem) message);
        } else {
            // Anything else, null included, is only logged.
            Logger.logError("ServiceBus: не поддерживаемое сообщение " + message);
        }
    }

    /**
     * A message no screen could take now: the view it carries is kept and the message is handed on
     * again a little later.
     */
    public void dispatch(Message2 message) {
        // The view is kept before delivery, so handlers can resolve it with findItem when the
        // message reaches them.
        if (message.payload instanceof BaseItem) {
            keepView((BaseItem) message.payload);
        }
        // The copies go only to the handlers registered at this moment, each due 500 ms later. A
        // handler that registers during that wait does not receive this message.
        deliver(message, 500);
    }

    public void send(Message2 message) {
        post(message);
    }

    public void sendMessage(Message2 message) {
        post(message);
    }

    void deliver(Message2 message, long delayMillis) {
        Object[] targets;
        synchronized (handlers) {
            // Handlers are copied out under the lock, so the loop below is not disturbed by a
            // handler registering or removing itself meanwhile. A handler removed after the copy
            // still gets this message.
            targets = handlers.toArray();
        }
        for (Object target : targets) {
            Handler handler = (Handler) target;
            // Every handler gets its own android.os.Message, because one Message can be queued
            // only once. The Message2 rides in obj, so receivers switch on what and cast obj.
            handler.sendMessageDelayed(handler.obtainMessage(message.code, message), delayMillis);
        }
    }

    /**
     * Broadcast for other apps, e.g. ("ru.maxima.taxi.driver", "onorder", "took").
     */
    public void publish(String action, String key, String value) {
        if (service != null) {
            // Without an attached service there is no Context to broadcast from, so the call is
            // dropped.
            Intent intent = new Intent(action);
            intent.putExtra(key, value);
            service.sendBroadcast(intent);
        }
    }

    public void send(String action, String key, String value) {
        publish(action, key, value);
    }

    // --- to the server ---

    public void send(Packet packet) {
        if (service != null) {
            service.sendPacket(packet);
        }
    }

    /**
     * Encoded fields of a filled form, sent under the form's id.
     */
    public void send(int formId, Vector fields, boolean close) {
        // Goes through send(Packet), so the form is lost when no service is attached.
        send(new ItemListPacket(formId, fields));
    }

    public void sendMessage(String text) {
        // sendMessage and sendTextMessage differ only in the packet class that wraps the text:
        // TextPacket here, NameMessage below.
        send(new TextPacket(text));
    }

    public void sendTextMessage(String text) {
        send(new NameMessage(text));
    }

    public void sendCommand(int commandId) {
        executeCommand(commandId, 0);
    }

    public void executeCommand(int commandId, int operationId) {
        // The same CommandPacket that TaxiService.executeCommand builds, where the second field
        // carries a view id instead.
        send(new CommandPacket(commandId, operationId));
    }

    /**
     * Waiting toggles of the taximeter screen. The waiting button (33, TaxometerFragment): the
     * meter counts waiting, and the view offers to drive on instead.
     */
    public void startWaiting() {
        Logger.logDebug("ServiceBus.startWaiting");
        // Both waiting calls need a meter, which TaxiService builds in loadOrderDetails. Before an
        // order's meter exists, they only log.
        if (service != null && service.meter != null) {
            service.meter.suspend();
            // The meter changes first, and TaxometerManager is told afterwards, with the service.
            TaxometerManager.getInstance().onResume(service);
        }
    }

    /**
     * Drive on (50): the meter goes back to the mode it had before waiting.
     */
    public void stopWaiting() {
        Logger.logDebug("ServiceBus.stopWaiting");
        if (service != null && service.meter != null) {
            service.meter.restoreMode();
            TaxometerManager.getInstance().onPause(service);
        }
    }

    /**
     * Table rows and tables from the cache; a missing one is requested and arrives as message
     * 20 or 19.
     */
    public Record loadTableRow(short tableId, String rowName, int hash, boolean checkHash) {
        // A null result does not tell an unattached bus apart from a row that is not cached yet.
        return service == null ? null : service.loadTableRow(tableId, rowName, hash, checkHash);
    }

    public void loadTableById(short tableId, int hash, boolean checkHash) {
        if (service != null) {
            service.loadTableById(tableId, hash, checkHash);
        }
    }

    // --- views ---

    void keepView(BaseItem item) {
        if (item != null) {
            // An item with an id already in the table replaces the one kept before.
            views.put(Long.valueOf(item.getId()), item);
        }
    }

    public void openView(BaseItem item) {
        keepView(item);
        // The item is kept before the message goes out, so a handler of 13 finds it by id unless
        // it was closed in between.
        post(new Message2(13, item));
    }

    public void closeView(ItemListView view) {
        if (view != null) {
            // The view is removed before 16 is posted. Handlers of 16 then find it only if it is
            // the current state's own view.
            views.remove(Long.valueOf(view.getId()));
            post(new Message2(16, Long.valueOf(view.getId())));
        }
    }

    /**
     * A kept view, or the current state's view with that id.
     */
    public BaseItem findItem(long id) {
        // The kept table wins when both the table and the current state hold that id.
        BaseItem item = (BaseItem) views.get(Long.valueOf(id));
        if (item == null && service != null) {
            AppState state = service.getCurrentState();
            BaseItem current = state == null ? null : state.getCurrentView();
            // With no service, no state or no current view, an id that is not kept gives null.
            if (current != null && current.getId() == id) {
                item = current;
            }
        }
        return item;
    }

    public BaseItem getView(long id) {
        return findItem(id);
    }

    public void setCurrentPage(int page) {
        if (service != null) {
            // TaxiService.sendDelayPacket writes the page to the debug log.
            service.sendDelayPacket(page);
        }
    }

    /**
     * The zones grid's first highlight type (message 41 changes it later): 0, as no packet names
     * one.
     */
    public int getDisplaySettings() {
        return 0;
    }

    /**
     * What the order's meter shows (TaxometerFragment); null before a meter was built.
     */
    public TariffInfo getTariffInfo() {
        return service == null || service.meter == null ? null : service.meter.getState();
    }

    // --- alert (SOS, command 21) ---

    public void setAlertEnabled(boolean enabled) {
        alertActive = enabled;
        // The flag changes even when the command is dropped for lack of a service. 1 switches the
        // alert on and 0 off, sent as the operation id, and message 36 tells the screens the flag
        // changed.
        executeCommand(21, enabled ? 1 : 0);
        post(new Message2(36));
    }

    public boolean isAlertActive() {
        return alertActive;
    }

    public boolean isAlertAvailable() {
        // The alert command goes to the server, so it is offered only while logged in on a live
        // connection.
        return service != null && service.isOnline();
    }

    public void minimize() {
        if (service != null) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // The home intent is started from a Service, not an Activity, so
            // FLAG_ACTIVITY_NEW_TASK is required. The launcher comes to the front and the app's
            // screens stay in their task.
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(home);
        }
    }

    // --- order, photos, settings ---

    public void finishOrder() {
        if (service != null) {
            service.finishOrder();
        }
    }

    public void flush() {
        // Nothing happens while getInstance without a Context returns null.
        if (OrderJournal.getInstance() != null) {
            OrderJournal.getInstance().sendNow();
        }
    }

    public void requestUpdate() {
        Logger.logDebug("ServiceBus.requestUpdate");
    }

    /**
     * Photos with comments (maps with "image" and "comment") go to the server as MMS parts.
     */
    public void setComments(ArrayList comments) {
        // Handed straight to the shared MMS queue; unlike the other sends here, it needs no
        // attached service.
        MmsQueue.getInstance().send(comments);
    }

    /**
     * The camera is back on a photo inspection screen: success says whether a photo was taken.
     */
    public void onPhotoResult(boolean success) {
        if (service != null) {
            // The service goes along so the processor can send through it. Without an attached
            // service the result is dropped.
            PhotoInspectionProcessor.getInstance().sendPhotos(service, success);
        }
    }

    public void onSettingsChanged() {
        // Only the screens hear of it; nothing goes to the server.
        post(new Message2(22));
    }

    /**
     * Items chosen on a screen for a command.
     */
    public void onItemsSelected(String[] items, int commandId, int viewId) {
        if (service != null) {
            // TaxiService.onItemsSelected narrows viewId to a byte, so view ids above 127 wrap,
            // for example 200 becomes -56.
            service.onItemsSelected(items, commandId, viewId);
        }
    }
}
