/*
 * An Android service, started sticky, that owns the socket link to the dispatch server and the
 * driver's session. onCreate builds, in order, the table storage, the order code, the packet
 * parser, socket and processor thread, the signal and the terminal monitor, then attaches itself
 * to ServiceBus. loginAsync starts a connecting thread that walks the server list, while
 * onConnected sends the login and onLoginResult ends the wait. Packets reach handle on the
 * processor's thread, which turns them into ServiceBus messages, into a new PanelState or
 * OrderState, or into calls to the table, order and photo code. The volatile session flags are
 * shared by the connecting thread, the socket callbacks and the screens, and onLinkLost connects
 * again while a session is wanted.
 */
package ru.calbeto.taxi.driver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Enumeration;
import java.util.Vector;

import app.mms.MmsQueue;
import app.mms.MmsTransport;

import ru.calbeto.connection.ClientListener;
import ru.calbeto.connection.ErrorHandler;
import ru.calbeto.connection.PacketHandler;
import ru.calbeto.connection.PacketProcessor;
import ru.calbeto.connection.SocketConnection;
import ru.calbeto.connection.StateListener;
import ru.calbeto.event.MessageListener;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.http.request.ApiClient;
import ru.calbeto.net.packet.CommandPacket;
import ru.calbeto.net.packet.CountMessage;
import ru.calbeto.net.packet.DataChunkPacket;
import ru.calbeto.net.packet.EntryListPacket;
import ru.calbeto.net.packet.ItemListMessage;
import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.net.packet.PacketFactory;
import ru.calbeto.net.packet.PairPacket;
import ru.calbeto.net.packet.PositionPacket;
import ru.calbeto.net.packet.FormPage;
import ru.calbeto.net.packet.StatePacket;
import ru.calbeto.net.packet.StringListPacket;
import ru.calbeto.net.packet.TableMessage;
import ru.calbeto.net.packet.TimePacket;
import ru.calbeto.server.config.ServerAddress;
import ru.calbeto.tasks.messages.CommandMessage;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.ClientInfo;
import ru.calbeto.taxi.driver.app.DriverController;
import ru.calbeto.taxi.driver.app.DriverStatus;
import ru.calbeto.taxi.driver.app.PositionEvent;
import ru.calbeto.taxi.driver.app.PhotoInspectionListener;
import ru.calbeto.taxi.driver.app.PhotoInspectionProcessor;
import ru.calbeto.taxi.driver.app.TerminalMonitor;
import ru.calbeto.taxi.driver.app.fare.TaxometerController;
import ru.calbeto.taxi.driver.app.order.AppView;
import ru.calbeto.taxi.driver.app.order.OrderData;
import ru.calbeto.taxi.driver.app.order.OrderJournal;
import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.app.order.TaxometerManager;
import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.cache.RecordTable;
import ru.calbeto.taxi.driver.cache.ResourceHeader;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.cache.TableListener;
import ru.calbeto.taxi.driver.cache.TableStorage;
import ru.calbeto.taxi.driver.message.BookingPayload;
import ru.calbeto.taxi.driver.message.ChatPayload;
import ru.calbeto.taxi.driver.message.InfoMessage;
import ru.calbeto.taxi.driver.message.StatusMessage;
import ru.calbeto.taxi.driver.message.ItemInfoPacket;
import ru.calbeto.taxi.driver.message.LoginPacket;
import ru.calbeto.taxi.driver.message.OrderListPayload;
import ru.calbeto.taxi.driver.message.PacketType41;
import ru.calbeto.taxi.driver.message.ResultMessage;
import ru.calbeto.taxi.driver.message.TextPayload;
import ru.calbeto.taxi.driver.message.TrackPayload;
import ru.calbeto.taxi.driver.message.ZoneListPacket;
import ru.calbeto.taxi.driver.state.AppState;
import ru.calbeto.taxi.driver.state.DisconnectState;
import ru.calbeto.taxi.driver.state.OnDisconnectListener;
import ru.calbeto.taxi.driver.state.OrderState;
import ru.calbeto.taxi.driver.state.PanelState;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.FormSection;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.util.AlarmSignal;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.Notifier;
import ru.calbeto.taxi.driver.util.ResultProvider;
import ru.calbeto.taxi.driver.util.SignalPlayer;

/**
 * The service that keeps the connection to the dispatch server: it owns the socket, the packet
 * parser and the packet processor with their threads, logs in, applies the settings, hands the
 * incoming packets on to the screens as UI messages (through ServiceBus) and reconnects after a
 * lost link while a session is wanted.
 */
public class TaxiService extends Service implements ClientListener, ErrorHandler, PacketHandler,
        OnDisconnectListener, ResultProvider, MessageListener, TableListener, Notifier, DriverController,
        MmsTransport, PhotoInspectionListener, AppView {

    /**
     * Ping timeout in ms (settings key 18, sent in seconds); 0 = no ping check.
     */
    public static int pingTimeout = 0;

    /**
     * Pause between connection attempts.
     */
    static final int retryDelayMs = 2000;

    /**
     * Made once with this, so every bind gets the same binder for this service.
     */
    final TaxiBinder binder = new TaxiBinder(this);
    /**
     * Serializes starting and interrupting the connecting thread. The volatile flags are read
     * outside it.
     */
    final Object connectLock = new Object();

    /**
     * Wall-clock time of onCreate, handed out by getStartTime.
     */
    long startTime;
    SharedPreferences prefs;

    /**
     * Built once in onCreate and reused for every attempt; connectTo and disconnect move it
     * between addresses.
     */
    SocketConnection connection;
    PacketFactory packetFactory;
    PacketProcessor packetProcessor;
    Thread processorThread;
    Thread connectThread;
    /**
     * Raised for each connecting thread started. A thread keeps looping only while its own number
     * is the latest, so an older thread that missed its interrupt still ends at its next check.
     */
    volatile int connectAttempt = 0;

    /**
     * Starts as a DisconnectState. onState and onOrder replace it, each first closing the old
     * state with its successor.
     */
    AppState currentState;
    SignalPlayer signal;
    TerminalMonitor monitor;

    /**
     * A session is wanted: set by loginAsync, cleared by cancel, refusal and shutdown.
     */
    volatile boolean sessionWanted = false;
    /**
     * The server has accepted the login on the current connection.
     */
    volatile boolean loggedIn = false;
    /**
     * A login was accepted since the service started.
     */
    volatile boolean sessionStarted = false;
    /**
     * Set on connect, on login and for every handled packet; isServerResponding measures the ping
     * timeout from it.
     */
    volatile long lastPacketTime = 0;
    /**
     * The GPS-off dialog (message 11) waits for the user to turn GPS on.
     */
    volatile boolean gpsPending = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.logDebug("TaxiService: onCreate()");

        startTime = System.currentTimeMillis();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Storage comes first because handle uses TableStorage.getInstance for packets 17 as soon
        // as the processor runs.
        TableStorage.init(this, this);
        TaxometerManager.initialize(this, this, this);
        // The order journal's unconfirmed steps go out again every 30 s.
        TaxometerManager.getInstance().startRefreshTask();

        // The first state exists before any thread starts, so handle and connectLoop never read a
        // null currentState.
        currentState = new DisconnectState(this, this, this);

        packetFactory = new PacketFactory(this);
        connection = new SocketConnection(packetFactory, this, this);
        packetProcessor = new PacketProcessor(connection, this);
        // The socket parses with packetFactory, and the processor reads from the socket and calls
        // handle. This service is registered as the handler before the thread starts, so no packet
        // is processed without it.
        packetProcessor.addHandler(this);
        processorThread = new Thread(packetProcessor, "Обработка пакетов с сервера");
        processorThread.start();

        ApiClient.start();

        signal = new AlarmSignal(this, this, ServerConfig.getInstance().getPrefs(this));
        // The monitor calls back this class's DriverController methods from its own thread,
        // started on the next line.
        monitor = new TerminalMonitor(1000, this);
        new Thread(monitor, "Монитор терминала").start();

        // Attached last, so calls coming through ServiceBus find the connection and the first
        // state already built.
        ServiceBus.getInstance().attach(this);
        PhotoInspectionProcessor.getInstance().attach(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system recreates the service after killing it; the intent is
        // ignored either way.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // shutdownService, the only call that stops this service, has already run stopAll.
        Logger.logDebug("TaxiService: onDestroy()");
        super.onDestroy();
    }

    public long getStartTime() {
        return startTime;
    }

    public AppState getCurrentState() {
        return currentState;
    }

    public boolean isTaximeterActive() {
        // True only after onOrder has replaced the panel or disconnect state with an order's.
        return currentState instanceof OrderState;
    }

    /**
     * Logged in on a live connection.
     */
    public boolean isOnline() {
        // loggedIn alone is not enough. The socket may already be down before onLinkLost has
        // cleared the flag, so the connection is asked too.
        return loggedIn && connection != null && connection.isConnected();
    }

    @Override
    public boolean isConnected() {
        return isOnline();
    }

    // --- handlers of the screens ---

    public void addHandler(android.os.Handler handler, boolean replace) {
        ServiceBus.getInstance().addHandler(handler, replace);
    }

    public void removeHandler(android.os.Handler handler, boolean replace) {
        ServiceBus.getInstance().removeHandler(handler, replace);
    }

    void post(int code, Object payload) {
        // Every UI message of this class passes here, from whatever thread calls it. ServiceBus
        // then moves it onto each screen's looper.
        ServiceBus.getInstance().post(new Message2(code, payload));
    }

    // --- session ---

    /**
     * Connects to the addresses of the "servers" setting in turn and logs in with the stored login
     * and password; keeps trying until logged in, refused or cancelled.
     */
    public void loginAsync() {
        // Set before the thread starts, because connectLoop leaves at once while it is false.
        sessionWanted = true;
        // A login request replaces a connecting thread that is already running, such as one
        // onLinkLost started.
        startConnecting(true);
    }

    /**
     * Starts the connecting thread; restart replaces one that is already running.
     */
    void startConnecting(boolean restart) {
        synchronized (connectLock) {
            // Without restart a live thread is left to go on, which keeps onLinkLost from stacking
            // threads. With restart it is interrupted, and the attempt number stops it even if the
            // interrupt is missed.
            if (connectThread != null && connectThread.isAlive()) {
                if (!restart) {
                    return;
                }
                connectThread.interrupt();
            }
            // Captured in a final local, so the new thread compares its own number with
            // connectAttempt.
            final int attempt = ++connectAttempt;
            connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connectLoop(attempt);
                }
            }, "Подключение к серверу");
            connectThread.start();
        }
    }

    void connectLoop(int attempt) {
        ServerAddress addresses = null;
        // Each pass tries one address. The loop ends when a newer attempt starts, the session is
        // no longer wanted, or onLoginResult, on the processor's thread, sets loggedIn.
        while (attempt == connectAttempt && sessionWanted && !loggedIn) {
            try {
                // An empty login or password stops here, before any connection.
                buildLoginPacket();
            } catch (PacketException e) {
                // A login packet that cannot be built ends the session wish. String resource 214
                // is shown as message 2, and message 12 returns the screen to the current state's
                // view.
                sessionWanted = false;
                post(2, ResourceStore.getString(this, (short) 214));
                post(12, currentState.getCurrentView());
                return;
            }

            // The list is parsed on the first pass or after it turned invalid. Otherwise the same
            // ServerAddress is kept, so successive passes call nextAddress on it.
            if (addresses == null || !addresses.isValid()) {
                addresses = new ServerAddress(2, "");
                addresses.setAddressText(prefs.getString("servers", ""));
                if (!addresses.isValid()) {
                    // No address to try: the connection reports it.
                    connection.connectTo("", false);
                    // Nothing retries this: the session wish is cleared and the screen gets the
                    // current view.
                    sessionWanted = false;
                    post(12, currentState.getCurrentView());
                    return;
                }
            }
            String address = addresses.nextAddress();
            if (address.length() == 0) {
                // The list is done; start it again.
                continue;
            }
            // The login is not sent here but from onConnected, once the socket reports the link.
            connection.connectTo(address, true);

            // Wait for the answer to the login while the connection lasts.
            while (attempt == connectAttempt && sessionWanted && !loggedIn && connection.isConnected()) {
                if (!pause(100)) {
                    return;
                }
            }
            // After a dropped or failed link it waits retryDelayMs before the next address, unless
            // a login succeeded or the attempt was superseded in the meantime.
            if (attempt == connectAttempt && sessionWanted && !loggedIn && !pause(retryDelayMs)) {
                return;
            }
        }
    }

    /**
     * Sleeps; false when interrupted (cancel or shutdown).
     */
    boolean pause(long millis) {
        try {
            // The InterruptedException clears the interrupt flag, so the false result is the only
            // signal callers get and they must return on it.
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    LoginPacket buildLoginPacket() throws PacketException {
        // Built anew for each pass and again in onConnected, so a login or password changed in the
        // preferences is used on the next connection.
        return new LoginPacket(this, prefs.getString("login", ""), prefs.getString("password", ""),
                -1, OrderJournal.getInstance(this));
    }

    /**
     * Stops the attempt to connect; message 5 tells the screen it is done.
     */
    public void cancelConnecting() {
        synchronized (connectLock) {
            // A thread started after this sees sessionWanted false and exits on its first check.
            sessionWanted = false;
            if (connectThread != null) {
                connectThread.interrupt();
            }
        }
        loggedIn = false;
        // The flags are cleared before disconnect, so if the drop is reported through onLinkLost
        // it finds no session wanted and does not reconnect.
        connection.disconnect();
        post(5, null);
    }

    /**
     * A screen came back to a running session: show it the current state.
     */
    public void resumeSession() {
        // An online screen gets 3 with no payload; otherwise it gets 12 with the current state's
        // view.
        post(isOnline() ? 3 : 12, isOnline() ? null : currentState.getCurrentView());
    }

    public void shutdownService() {
        // stopAll runs before stopSelf, so the threads are already told to stop when onDestroy
        // runs.
        stopAll();
        stopSelf();
    }

    void stopAll() {
        synchronized (connectLock) {
            sessionWanted = false;
            if (connectThread != null) {
                connectThread.interrupt();
            }
        }
        loggedIn = false;
        // These null checks cover a stop that comes before onCreate built the objects.
        if (connection != null) {
            connection.disconnect();
            connection.stop();
        }
        if (packetProcessor != null) {
            packetProcessor.stop();
        }
        if (processorThread != null) {
            processorThread.interrupt();
        }
        ApiClient.stop();
        if (monitor != null) {
            monitor.stop();
        }
        GpsTracker.getInstance().stopListening();
    }

    /**
     * DisconnectState ends: drop the connection.
     */
    @Override
    public void onDisconnect() {
        // Unlike cancelConnecting, it keeps sessionWanted and posts nothing.
        loggedIn = false;
        connection.disconnect();
    }

    /**
     * The link is gone while a session is wanted: tell the screens and connect again.
     */
    void onLinkLost() {
        boolean wasOnline = loggedIn;
        loggedIn = false;
        // Only a link that was logged in is announced: screens get 27 and the signal plays status
        // 5. Failures while still connecting are silent here.
        if (wasOnline) {
            post(27, null);
            signal.setStatus(5);
        }
        if (sessionWanted) {
            // If a connecting thread is already running, for instance the one whose attempt just
            // failed, it carries on and no second thread starts.
            startConnecting(false);
        }
    }

    public void sendPacket(Packet packet) {
        if (connection != null && packet != null) {
            // A null packet, or a call before onCreate built the connection, is dropped here.
            connection.sendAsync(packet);
        }
    }

    // --- ClientListener ---

    @Override
    public void onConnecting() {
        post(23, null);
    }

    @Override
    public void onNextAddress(String address) {
        post(24, address);
    }

    /**
     * Connected to address: log in.
     */
    @Override
    public void onConnected(String address) {
        // The ping clock restarts with each link. Once the login is accepted, the silence is
        // measured from this connection, not from the previous one.
        lastPacketTime = System.currentTimeMillis();
        try {
            connection.send(buildLoginPacket(), null);
        } catch (PacketException e) {
            // A login that fails to send is only logged. connectLoop then waits until the link
            // drops before trying the next address.
            ErrorLog.log("Не удалось отправить пакет авторизации", e);
        }
    }

    @Override
    public void onWarning(String message) {
        // Warnings arriving after a cancel are not shown; otherwise resource 64 prefixes the text
        // as message 9.
        if (sessionWanted) {
            post(9, ResourceStore.getString(this, (short) 64) + ": " + message);
        }
    }

    @Override
    public void onError(Exception e) {
        Logger.logDebug("TaxiService: ошибка соединения: " + e.getMessage());
        // Every socket error counts as a lost link, whether a login had happened or not.
        onLinkLost();
    }

    /**
     * The first byte from the server was not a packet start.
     */
    @Override
    public void onBadPacketStart() {
        // Resource 62 is shown as message 2 before the link is treated as lost.
        post(2, ResourceStore.getString(this, (short) 62));
        onLinkLost();
    }

    @Override
    public void onClosing() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onSendFailed(Exception e, Packet packet, boolean retry) {
        Logger.logDebug("TaxiService: пакет не отправлен: " + packet.getType());
        // A failed send is treated as a lost link; the packet is not queued again here.
        onLinkLost();
    }

    @Override
    public void onNotConnected(Packet packet) {
        Logger.logDebug("TaxiService: нет соединения, пакет не отправлен: " + packet.getType());
    }

    @Override
    public void onPacketSent(Packet packet) {
    }

    /**
     * Once logged in, the server has to be heard from within the ping timeout.
     */
    @Override
    public boolean isServerResponding() {
        // Example: with pingTimeout 30000 and the last packet 31000 ms ago while logged in, this
        // gives false. Before login, or with a timeout of 0, it is always true.
        return !loggedIn || pingTimeout <= 0 || System.currentTimeMillis() - lastPacketTime < pingTimeout;
    }

    @Override
    public void onPingTimeout() {
        Logger.logDebug("TaxiService: сервер не отвечает");
        onLinkLost();
    }

    // --- ErrorHandler ---

    @Override
    public void handleError(Throwable t) {
        ErrorLog.log("Ошибка обработки пакетов", t);
    }

    @Override
    public void handleParseError(PacketException ex) {
        ErrorLog.log("Ошибка разбора пакета", ex);
    }

    // --- PacketHandler ---

    @Override
    public boolean handle(Packet packet) {
        // A packet of any type counts as a sign of life for the ping check, even one the switch
        // does not handle.
        lastPacketTime = System.currentTimeMillis();
        try {
            switch (packet.getType()) {
                case 1:
                    // Type 1 carries a table of server parameters that ServerConfig applies.
                    ServerConfig.getInstance().applyServerParams(this, ((TableMessage) packet).getTable());
                    break;
                case 70:
                    onLoginResult((ResultMessage) packet);
                    break;
                case 3:
                    ServerConfig.getInstance().setServerTime(((TimePacket) packet).serverTime);
                    break;
                case 15:
                    saveResources((ItemListMessage) packet);
                    break;
                case 17:
                    EntryListPacket table = (EntryListPacket) packet;
                    // A table that was asked for through the storage is announced by it.
                    boolean requested = TableStorage.getInstance().isPending(table.sessionCode);
                    if (TableStorage.getInstance().saveTable(table.sessionCode, table.total, table.message, table.entries) && !requested) {
                        post(19, TableStorage.getInstance().getTable(table.sessionCode));
                    }
                    break;
                case 36:
                    // The answer to 35 (MapFragment): tag 0 the order asked about, 1/2 its
                    // client's position, which the map shows (message 42).
                    post(42, new PositionEvent(packet.latitude, packet.longitude));
                    break;
                case 83:
                    post(40, ((ZoneListPacket) packet).entries);
                    break;
                case 32:
                    // A chat message is shown as a view of its own.
                    if (packet instanceof ChatPayload) {
                        ServiceBus.getInstance().openView(((ChatPayload) packet).getView());
                    } else if (packet instanceof BookingPayload) {
                        // So is an order offer.
                        ServiceBus.getInstance().openView(((BookingPayload) packet).getView());
                    } else if (packet instanceof TrackPayload) {
                        // A taken order with its addresses' coordinates.
                        onOrder(((TrackPayload) packet).toOrderData());
                    }
                    break;
                case 13:
                    onOrder((InfoMessage) packet);
                    break;
                case 2:
                    // The server confirms the order journal up to this step (OrderMessage, 50).
                    OrderJournal.getInstance().markReceived((byte) ((CountMessage) packet).getCount());
                    break;
                case 73:
                    // The server's stage of the order (kind) with the order's id.
                    TaxometerManager.getInstance().onStateCommand(currentState, ((StatusMessage) packet).getKind(),
                            ((StatusMessage) packet).getValue());
                    break;
                case 18:
                    onPartAcknowledged((PairPacket) packet);
                    break;
                case 28:
                    startInspection((OrderListPayload) packet);
                    break;
                case 41:
                    onDriverStatus((PacketType41) packet);
                    break;
                case 42:
                    onPhotoResult((ItemInfoPacket) packet);
                    break;
                case 76:
                    post(8, ((TextPayload) packet).text);
                    break;
                // Types 64 and 20 both arrive as StatePacket and take the same path.
                case 64:
                case 20:
                    onState((StatePacket) packet);
                    break;
                case 19:
                    onFormPage((FormPage) packet);
                    break;
                default:
                    Logger.logDebug("TaxiService: пакет не обработан: " + packet.describe());
                    break;
            }
        } catch (Exception e) {
            ErrorLog.log("Ошибка при обработке пакета " + packet.getType(), e);
        }
        return true;
    }

    /**
     * Status 0: logged in (message 3, or 26 after a reconnect); 1..4: refused (message 4 with the
     * code), and no new attempt is made.
     */
    void onLoginResult(ResultMessage result) {
        // Any non-zero status takes the refusal branch, not only 1 to 4.
        if (result.getStatus() == 0) {
            loggedIn = true;
            lastPacketTime = System.currentTimeMillis();
            // Counters are reported only once the table storage exists.
            if (TableStorage.getInstance() != null) {
                ServerConfig.getInstance().reportCounters();
            }
            startGps();
            // sessionStarted is read before it is set. The first login posts 3, and every later
            // one plays signal status 6 and posts 26.
            if (sessionStarted) {
                signal.setStatus(6);
            }
            post(sessionStarted ? 26 : 3, null);
            sessionStarted = true;
            // Runs on every accepted login; startPhotoJobs uses mmsQueue to tell the first login
            // from later ones.
            startPhotoJobs();
        } else {
            // sessionWanted is cleared before disconnect, so the resulting link loss does not
            // start another attempt.
            sessionWanted = false;
            loggedIn = false;
            connection.disconnect();
            post(4, Integer.valueOf(result.getStatus()));
        }
    }

    void saveResources(ItemListMessage message) {
        if (message.getItems() == null) {
            return;
        }
        for (Enumeration e = message.getItems().elements(); e.hasMoreElements(); ) {
            ResourceHeader item = (ResourceHeader) e.nextElement();
            // Types 2 and 3 keep their type and flags in a separate entry store. Any other type is
            // stored by id with its payload alone.
            if (item.type == 2 || item.type == 3) {
                ResourceStore.putEntry(item.id, item.type, item.flags, item.payload);
            } else {
                ResourceStore.put(this, item.id, item.payload);
            }
        }
    }

    // --- tables ---

    /**
     * Asks the server for table (or command) idTable.
     */
    @Override
    public void requestTableReload(int idTable) {
        // The table id goes out as the command id, with operation 0.
        sendPacket(new CommandPacket(idTable, 0));
    }

    @Override
    public void onRowLoaded(Record rowData) {
        post(20, rowData);
    }

    @Override
    public void onTableLoaded(RecordTable tableData) {
        post(19, tableData);
    }

    public Record loadTableRow(short tableId, String rowName, int hash, boolean checkHash) {
        // hash is narrowed to a byte, and the last argument is always false from here.
        return TableStorage.getInstance().getRowByHash(tableId, rowName, (byte) hash, checkHash, false);
    }

    public void loadTableById(short tableId, int hash, boolean checkHash) {
        TableStorage.getInstance().requireTable(tableId, hash, checkHash);
    }

    // --- commands from the screens ---

    /**
     * A command chosen on a screen, with the id of the view it belongs to.
     */
    public void executeCommand(int commandId, int viewId) {
        sendPacket(new CommandPacket(commandId, viewId));
    }

    public void sendDelayPacket(int page) {
        Logger.logDebug("TaxiService.sendDelayPacket: " + page);
    }

    /**
     * Items chosen on a screen for a command (the row keys with the command id, or a zone with
     * code 0x25): the packet that carries keys, an id and a mode.
     */
    void onItemsSelected(String[] items, int commandId, int viewId) {
        // The view id is cast to a byte, so 130 travels as -126.
        sendPacket(new StringListPacket(commandId, items, (byte) viewId));
    }

    /**
     * After login: listen to GPS, or, with GPS off, ask the user to turn it on (message 11).
     */
    void startGps() {
        // Cleared so the first fix after each login is sent, even if it equals the last one sent
        // on the previous link.
        sentPosition = null;
        if (GpsTracker.getInstance().isGpsEnabled()) {
            GpsTracker.getInstance().startListening();
        } else if (!gpsPending) {
            gpsPending = true;
            post(11, null);
        }
    }

    public boolean isGpsPending() {
        return gpsPending;
    }

    public void onGpsAllowed() {
        gpsPending = false;
        // Clears the pending mark and starts listening without asking isGpsEnabled again.
        GpsTracker.getInstance().startListening();
    }

    // --- ResultProvider ---

    @Override
    public SignalPlayer getResult() {
        return signal;
    }

    // --- MessageListener (texts from the packet parser, the socket and the states) ---

    @Override
    public void onMessage(String title, String message, int seconds) {
        // Message 800 carries the title, the text and the seconds to show it.
        post(800, new CommandMessage(title, message, seconds));
    }

    @Override
    public void onWarning2(String message) {
        post(1, message);
    }

    @Override
    public void onInfo2(String message) {
        post(8, message);
    }

    @Override
    public void onDebug(String message) {
        Logger.logDebug(message);
    }

    @Override
    public void onError(String message) {
        post(9, message);
    }

    @Override
    public void onTrace(String message) {
        Logger.logDebug(message);
    }

    // --- Notifier (the extended signal of AlarmSignal: sound and blinking text) ---

    @Override
    public void playSound(int sound) {
        signal.playSound(sound);
    }

    /**
     * The text in the blinking dialog (messages 61, 62, 63): times white/black blinks half a
     * second apart. Runs on the signal's own thread.
     */
    @Override
    public void showText(int times, String text) {
        post(61, text);
        // Each pass sleeps 500 ms before posting. With times 3, six 62 messages go out over three
        // seconds, and an interrupt stops the blinking early while 63 still follows.
        for (int i = 0; i < times * 2 && pause(500); i++) {
            post(62, null);
        }
        post(63, null);
    }

    // --- DriverController (checks of app.TerminalMonitor) ---

    /**
     * The first time of day of the settings (key 21, 23:00 by default): the night theme.
     */
    @Override
    public void handleNightTime() {
        post(7, null);
    }

    /**
     * The second time of day (09:00 by default): the day theme.
     */
    @Override
    public void handleDayTime() {
        post(6, null);
    }

    @Override
    public boolean isInactive() {
        // The monitor counts the driver as inactive whenever not logged in on a live link.
        return !isOnline();
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    /**
     * The last position sent, so that each fix goes to the server once per login.
     */
    Vector sentPosition;

    /**
     * The cached GPS fix (at most 90 s old) as a position packet; GpsTracker keeps no altitude.
     */
    @Override
    public void sendGps() {
        Vector position = new Vector();
        // The cache must fill the vector, with elements 0 and 1 as Double, and the fix must differ
        // from the last one sent. Vector.equals compares the elements one by one.
        if (isOnline() && GpsTracker.fillFromCache(position) && !position.equals(sentPosition)) {
            sentPosition = position;
            sendPacket(new PositionPacket(((Double) position.elementAt(0)).doubleValue(),
                    ((Double) position.elementAt(1)).doubleValue(), 0.0D));
        }
    }

    // The state timer: no state work is known for it yet.

    @Override
    public void onStateTimeout() {
    }

    @Override
    public void onStateStart() {
    }

    // --- photos: MMS parts (MmsTransport), the photo inspection (PhotoInspectionListener), the
    // driver's balance and photo confirmation ---

    MmsQueue mmsQueue;
    /**
     * Told each time the server accepts the login (the photo inspection registers here).
     */
    final Vector stateListeners = new Vector();

    /**
     * After a login: the MMS queue starts once and resends its current packet after a reconnect.
     */
    void startPhotoJobs() {
        // mmsQueue stays null until the queue calls setListener. The first login starts the queue,
        // and later logins only tell it the link is back.
        if (mmsQueue == null) {
            MmsQueue.getInstance().start(this, this);
        } else {
            mmsQueue.onStateChanged(true);
        }
        // The listeners are copied first, so onProcessorReady can add to the Vector while they are
        // being told.
        Object[] listeners = stateListeners.toArray();
        for (Object listener : listeners) {
            ((StateListener) listener).onStateChanged(true);
        }
    }

    @Override
    public void setListener(MmsQueue queue) {
        mmsQueue = queue;
    }

    @Override
    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void showNotification(int id, int icon, String title, long when, String text) {
        Notification.Builder builder;
        // From API 26 a notification needs a channel. Creating "mms" again on each call only
        // updates its name, which here is the title.
        if (Build.VERSION.SDK_INT >= 26) {
            getNotificationManager().createNotificationChannel(new NotificationChannel("mms", title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "mms");
        } else {
            builder = new Notification.Builder(this);
        }
        getNotificationManager().notify(id, builder.setSmallIcon(icon).setContentTitle(title).setWhen(when).setContentText(text).build());
    }

    @Override
    public void sendPacket(DataChunkPacket packet) {
        // The cast selects sendPacket(Packet), so this overload does not call itself.
        sendPacket((Packet) packet);
    }

    /**
     * The server has an MMS part: tag 1 the message id, tag 2 the part's number in the message.
     */
    void onPartAcknowledged(PairPacket packet) {
        if (mmsQueue != null) {
            // Acknowledgements that arrive before the queue has registered are dropped.
            mmsQueue.onPartSent(packet.first, packet.second);
        }
    }

    /**
     * The server asks for a photo inspection. Tag 0 the photos (title, description), 1 the
     * inspection id, 2 the size mode, 3 the height, 5 the width, 10 the minutes a photo stays
     * valid; 4 and 11 the command table (id, hash) of the photo screens, 9 and 12 that of the
     * finish screen; 6 texts by command id.
     */
    void startInspection(OrderListPayload packet) {
        PhotoInspectionProcessor.getInstance().start(packet.items, packet.inspectionId, packet.rowCount, packet.pageSize,
                packet.defaultValue, packet.groupId, packet.maxValue, packet.pageIndex, packet.flagCode, packet.minValue,
                packet.options);
    }

    /**
     * Balance, score and rating (message 44): tag 0 the rating, 1 the balance, 2 the score, 3 the
     * settlement text; the rating and the score count only when sent.
     */
    void onDriverStatus(PacketType41 packet) {
        post(44, new DriverStatus(packet.hasIntValue, packet.intValue, packet.stringValue, packet.intValue2,
                packet.doubleValue, packet.hasDoubleValue));
    }

    /**
     * The driver's state (64, and 20 in its extended form): its view, built from the tags as a
     * booking's view is (BookingPayload.getView, field for field in the same order), becomes the
     * current state, and message 12 has the status tab rebuilt from it.
     */
    void onState(StatePacket packet) {
        OrderItem view = new OrderItem(!packet.enabled, packet.count, packet.label, packet.views, null, packet.ids,
                packet.revision, packet.codes, packet.dictionary, packet.message, packet.limit, packet.mode,
                packet.interval, packet.level, packet.sequence, packet.reset, packet.active, packet.priority);
        AppState next = new PanelState(this, view, view.getType());
        // The old state is closed with its successor before the field changes, then message 12
        // shows the new view.
        currentState.close(next);
        currentState = next;
        post(12, view);
    }

    /**
     * An order's details (13): the taken order becomes the current state, which copies them into
     * TaxometerManager and opens the screen of the order's status (tag 10); later details update
     * the order in progress.
     */
    void onOrder(InfoMessage message) {
        OrderData data = new OrderData();
        data.order = message.info;
        onOrder(data);
    }

    /** The same with the order's coordinates (32/6, TrackPayload). */
    void onOrder(OrderData data) {
        // While an order is current, later details only update it, and both the state and the
        // meter stay.
        if (currentState instanceof OrderState) {
            TaxometerManager.getInstance().onOrderUpdate(currentState, data.order);
            return;
        }
        AppState next = new OrderState(this, this, data);
        // Same order as in onState: close, replace, then message 12 with the order's own view.
        currentState.close(next);
        currentState = next;
        post(12, currentState.getCurrentView());
    }

    /**
     * An input form (19): tag 5 its id, which the filled values go back under, tag 1 its caption,
     * tag 2 whether it is selectable; shown as a view of its own.
     */
    void onFormPage(FormPage page) {
        // Opened through ServiceBus, so the form stays findable by its id until a screen closes
        // it.
        ServiceBus.getInstance().openView(new FormSection(this, page.count, page.caption, page.enabled, page.items,
                page.visible));
    }

    /**
     * The server's answer about a photo: tag 1 the id, 2 the result (3 accepted, 4 refused), 3 the
     * title, 4 the text. While an inspection runs it is the inspection's; otherwise it is about
     * the driver's photo (message 45).
     */
    void onPhotoResult(ItemInfoPacket packet) {
        // The route is chosen on each answer, so one that arrives after an inspection ended goes
        // to the screens as 45.
        if (PhotoInspectionProcessor.getInstance().isEnabled()) {
            PhotoInspectionProcessor.getInstance().onCommandResult(packet.id, packet.result, packet.titleText, packet.commentText);
        } else {
            post(45, new ClientInfo(packet.id, packet.result, packet.titleText, packet.commentText));
        }
    }

    @Override
    public void onDialogClosed(BaseItem item) {
        ServiceBus.getInstance().closeView((ItemListView) item);
    }

    @Override
    public void onScreenOpened(ItemListView screen) {
        ServiceBus.getInstance().openView(screen);
    }

    @Override
    public void showMessage(String title, String message, int duration) {
        onMessage(title, message, duration);
    }

    @Override
    public void onProcessorReady(StateListener stateListener) {
        // A listener is kept once, however often the processor reports ready.
        if (!stateListeners.contains(stateListener)) {
            stateListeners.add(stateListener);
        }
    }

    @Override
    public void sendCommand(Packet packet) {
        sendPacket(packet);
    }

    // --- AppView (the order code's calls to the screens and the server) ---

    /**
     * The order's screen changed: message 12 shows the current one.
     */
    @Override
    public void resetOrder() {
        post(12, currentState.getCurrentView());
    }

    /**
     * A driver's action on the order, sent with the position it was taken at (zeros: none).
     */
    @Override
    public void updateMeter(int actionId, double lat, double lon, int accuracy) {
        CommandPacket packet = new CommandPacket(actionId, 0);
        // The position rides in the packet's latitude and longitude fields, with operation 0.
        packet.latitude = lat;
        packet.longitude = lon;
        sendPacket(packet);
    }

    @Override
    public void sendAction(int actionId) {
        sendPacket(new CommandPacket(actionId, 0));
    }

    @Override
    public void showDialog(ItemListView list) {
        ServiceBus.getInstance().openView(list);
    }

    @Override
    public void showTariffMessage(byte mode, String message) {
        // Shown as message 1, like any other warning.
        onWarning2(message);
    }

    // The meter, payment and signal calls.

    /**
     * The order's meter, built for the tariff on the first call and handed out after that while
     * the same order is the current state (a tariff update mid-order keeps it: TaxometerManager
     * gives it the new tariff). TaxometerManager hears its totals and changes (FareListener).
     */
    TaxometerController meter;
    AppState meterOrder;

    @Override
    public TaxometerController loadOrderDetails(Tariff tariff) {
        // A meter is built on the first call and whenever the current state is not the one it was
        // built for. States are compared by reference, so a new OrderState gets a new meter even
        // for the same order.
        if (meter == null || meterOrder != currentState) {
            if (meter != null) {
                // The previous meter is stopped before it is replaced.
                meter.stop();
            }
            meter = new TaxometerController(TaxometerManager.getInstance(), tariff);
            meterOrder = currentState;
        }
        return meter;
    }

    @Override
    public void showTariffMessageWithLevel(byte level, String orderId, byte state) {
        Logger.logDebug("TaxiService: команда для заказа " + orderId + " в состоянии " + state);
    }

    @Override
    public void setOrderFlags(int flags, boolean cancelled, boolean waiting) {
    }

    /**
     * A notice about the payment request, while its dialog (itemId) is open.
     */
    @Override
    public void notifyOrderEvent(long itemId, String message) {
        // The notice is shown only while the dialog can still be found, kept or as the current
        // view; otherwise it is dropped.
        if (ServiceBus.getInstance().findItem(itemId) != null) {
            onInfo2(message);
        }
    }

    /**
     * The taximeter starts for the order (TaxometerManager.showTaxometer, before a saved meter is
     * restored or a fresh one begins): the meter takes the order and its minimum, services and
     * paid wait, and runs.
     */
    @Override
    public void saveOrderState(String orderId, Tariff tariff, int idleMillis, double minPrice, double servicesCost, double lateCost) {
        // Reuses this state's running meter, if there is one. The order and its fares are set
        // before start.
        TaxometerController controller = loadOrderDetails(tariff);
        controller.startOrder(orderId, tariff);
        controller.setMinimumFare(minPrice);
        controller.setExtraFare(servicesCost);
        controller.setTimeFare(lateCost);
        controller.start();
    }

    @Override
    public void setMode(int mode) {
    }

    /**
     * An order event's sound (3 the price moved, 5 a message from the server, 14 a prepaid order):
     * the one the settings choose for that type.
     */
    @Override
    public void playSignal(int signal) {
        // this.signal is needed because the parameter shadows the field.
        this.signal.setStatus(signal);
    }

    @Override
    public void setCounter(int counter) {
    }

    /**
     * A number to call (the dispatcher, support, the payment command): MainActivity dials it
     * (message 29).
     */
    @Override
    public void runCommand(String command) {
        post(29, command);
    }

    /**
     * A text to the dispatcher, as the driver's own messages go (82).
     */
    @Override
    public void sendText(String text) {
        ServiceBus.getInstance().sendMessage(text);
    }

    /**
     * The driver confirmed the finish on the taximeter screen, or the server finished a metered
     * ride: the order goes on to payment as by action 18, and the meter stops there and sums
     * each zone's distance, drive and idle minutes for the receipt.
     */
    @Override
    public void finishOrder() {
        // The action runs first. The meter is finished only if the manager then reports state 6.
        TaxometerManager.getInstance().handleAction(18);
        if (meter != null && TaxometerManager.getInstance().getState() == 6) {
            meter.finish();
        }
    }

    /**
     * The route to an order's address in a navigator or map app (CoordinateUtils.showRoute; the
     * intent is a new task's).
     */
    @Override
    public void startActivity(Intent intent, String tag) {
        startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, String tag) {
    }
}
