/*
 * Holds the driver app's runtime configuration in one shared instance returned by getInstance.
 * Settings arrive as a Hashtable keyed by integer tags: applyServerParams copies them into fields,
 * preferences, TaxometerManager and static flags, and keeps the table for getOptionValue and
 * getIntSetting. JSON sections come from an encoded asset that is read once under settingsLock,
 * and the same lock guards the server address list built by initSettings. Server time is kept
 * under timeLock and combined with the local clock by getAdjustedTime. initSettings must run
 * before getSettingsFromPrefs and saveSettings, and applyServerParams before getOptionValue,
 * because each of these dereferences state set there.
 */
package ru.calbeto.taxi.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calbeto.server.config.ServerAddress;
import ru.calbeto.server.config.ServerAddressList;
import ru.calbeto.taxi.driver.app.order.OrderJournal;
import ru.calbeto.taxi.driver.app.order.TaxometerManager;
import ru.calbeto.taxi.driver.cache.TableStorage;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.message.SettingsMessage;
import ru.calbeto.taxi.driver.service.TaxiService;
import ru.calbeto.taxi.driver.util.AlarmSignal;
import ru.calbeto.taxi.driver.util.BinaryReader;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.TextCodec;
import ru.calbeto.taxi.driver.util.UnsignedBytes;
import ru.calbeto.taxi.driver.util.Version;

public class ServerConfig {
    /**
     * The shared instance, created on the first getInstance call.
     */
    static ServerConfig instance = null;
    /**
     * The last tag table given to applyServerParams; it stays null until that call, and
     * getOptionValue reads it without a null check.
     */
    protected Hashtable params;
    /**
     * Order types from tag 19; a null value makes isAllowedType accept every type.
     */
    protected Vector allowedTypes;
    public String serverVersion;
    public double score;
    /**
     * True when the score from tag 63 is zero or more.
     */
    public boolean scoreEnabled;
    public double rateMultiplier;
    public int balance;
    public String settlementsText;
    public String photoFileName;
    public int gpsTimeout;
    /**
     * Hash fields are filled from tags 42 to 55; reportCounters passes only those for tables 87 to
     * 91 and 100 on to TableStorage.
     */
    public int table76Hash;
    public int table74Hash;
    public int maxSpeed;
    public String customText;
    public int table89Hash;
    public int table90Hash;
    public int table91Hash;
    public int table87Hash;
    public int table88Hash;
    public int driverPhotoMaxWidth;
    public int driverPhotoMaxHeight;
    public int pollLimit;
    public int photoMaxWidth;
    public int photoMaxHeight;
    public int driverPhotoSizeMode;
    public String extraInfo;
    public int rating;
    public int table83Hash;
    public int table84Hash;
    public int table85Hash;
    public boolean autoTheme;
    public String guid;
    public int table100Hash;
    public int autoShowMapMeters;
    public int photoSizeMode;
    public int retryCount;
    public boolean featureR;
    public boolean featureS;
    public boolean featureT;
    public boolean featureU;
    /**
     * Set only from bit MODE_4 of tag 24 and cleared at the start of each apply, so a missing tag
     * means off.
     */
    boolean secureMode;
    /**
     * Fixed version that reportCounters compares against the server version.
     */
    public final static Version appVersion = new Version("3.0.23");
    /**
     * Replaced whenever tag 57 carries a server version string; it starts as Version.EMPTY.
     */
    public static Version currentVersion = Version.EMPTY;

    public final static int zeroLength = "".length() + "".length();
    public static String emptyText = "";
    public static final byte[] emptyBytes = new byte[] {};

    /**
     * Returns Version.compare of the server version against the given one unchanged;
     * reportCounters acts only on a result of 1.
     */
    public static final int compareAppVersion(final Version verS){
        return Version.compare(ServerConfig.currentVersion, verS);
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static final synchronized ServerConfig getInstance() {
        if (ServerConfig.instance == null) {
            ServerConfig.instance = new ServerConfig();
        }
        return ServerConfig.instance;
    }

    /**
     * Sets defaults for fields declared further down: night at 23:00 and day at 9:00 until tag 21
     * overrides them, no changes pending, and the small-screen check still to be done.
     */
    public ServerConfig() {
        super();
        this.CONFIG_USE_SEEK = false;
        this.lastStatus = -1;
        this.lastCode = -1;
        this.nightHour = 23;
        this.nightMinute = 0;
        this.dayHour = 9;
        this.dayMinute = 0;
        this.customText = "";
        this.lastCheck = 0L;
        this.lastSync = 0L;
        this.lastDelta = 0L;
        this.timeOffset = 0L;
        this.changed = false;
        this.serverTime = 0;
        this.timeLock = new Object();
        this.statusText = "";
        this.table74Hash = 0;
        this.maxSpeed = 0;
        this.table87Hash = 0;
        this.table88Hash = 0;
        this.table89Hash = 0;
        this.table90Hash = 0;
        this.table91Hash = 0;
        this.table100Hash = 0;
        this.autoShowMapMeters = 0;
        this.smallScreenChecked = false;
        this.smallScreen = false;
    }

    public static String serverHost;
    public static String serverPath;
    public static String serverPort;

    /**
     * Only host and path are set here; the port comes from tag 70 in applyServerParams.
     */
    public static void setEndpoints(final String host, final String path) {
        ServerConfig.serverHost = host;
        ServerConfig.serverPath = path;
    }

    /**
     * Reads a top-level key of the asset settings but never loads the asset itself, so before the
     * first getJsonSection call it returns def; a JSONException is logged and def is returned.
     */
    public String getStringOrDefault(final Context ctx, final String key, final String def) {
        String result = def;
        try {
            synchronized (ServerConfig.settingsLock) {
                if (ServerConfig.settingsJson != null && ServerConfig.settingsJson.has(key)) {
                    result = ServerConfig.settingsJson.getString(key);
                }
            }
        }
        catch (JSONException e) {
            Logger.logException(e);
        }
        return result;
    }

    /**
     * Becomes true after the first load attempt whether or not it succeeded, and settingsJson
     * stays null after a failure.
     */
    static boolean assetsLoaded = false;
    static final Object settingsLock = new Object();
    static JSONObject settingsJson = null;

    // Settings sections are read once from an encoded asset file.
    public final JSONObject getJsonSection(final Context context, final String sectionName) {
        JSONObject result = null;
        synchronized (ServerConfig.settingsLock) {
            try {
                // Loading happens inside settingsLock, so concurrent callers wait and the asset is
                // read at most once.
                if (!ServerConfig.assetsLoaded) {
                    try {
                        final String assetFile = TextCodec.decode(emptyBytes);
                        // The asset's lines are rejoined with newlines and trimmed, converted to
                        // bytes by BinaryReader.textToBytes, decoded by TextCodec, and then parsed
                        // as JSON.
                        final BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(assetFile)));
                        final StringBuilder view = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            view.append(line).append("\n");
                        }
                        br.close();
                        ServerConfig.settingsJson = new JSONObject(TextCodec.decode(BinaryReader.textToBytes(view.toString().trim())));
                        ServerConfig.assetsLoaded = true;
                    }
                    catch (Exception e) {
                        // Marking the load as done even on failure stops every later call from
                        // retrying; from then on each section lookup returns null.
                        ServerConfig.assetsLoaded = true;
                        Logger.logException(e);
                        if (AppConfig.isDebug()) {
                            ErrorLog.log("Ошибка при инициализации параметров приложения", e);
                        }
                    }
                }
                // Returns null when the section is absent or the asset could not be loaded.
                if (ServerConfig.settingsJson != null && ServerConfig.settingsJson.has(sectionName)) {
                    result = ServerConfig.settingsJson.getJSONObject(sectionName);
                }
            }
            catch (JSONException e2) {
                Logger.logException(e2);
            }
        }
        return result;
    }

    /**
     * The section name is first read out of the byte array by BinaryReader.readText.
     */
    public final JSONObject getJsonSectionFromBytes(final Context ctx, final byte[] sectionBytes) {
        return this.getJsonSection(ctx, BinaryReader.readText(sectionBytes, true));
    }

    /**
     * Null until initSettings runs; getSettingsFromPrefs and saveSettings use it without a null
     * check.
     */
    ServerAddressList settingsStore;

    public ServerAddress getSettingsFromPrefs(final Context ctx, final SharedPreferences prefs) {
        synchronized (ServerConfig.settingsLock) {
            return this.settingsStore.getCurrentAddress(ctx, prefs);
        }
    }

    SettingsStore prefsStore;

    /**
     * Lazily wraps the default SharedPreferences once; synchronized, so only one wrapper is ever
     * created.
     */
    public synchronized SettingsStore getPrefs(final Context ctx) {
        if (this.prefsStore == null) {
            this.prefsStore = new SettingsStore(PreferenceManager.getDefaultSharedPreferences(ctx));
        }
        return this.prefsStore;
    }

    /**
     * Unlike setServerTimeIfUnset, this overwrites any earlier value and first clears the
     * clock-jump counters, so getAdjustedTime starts over.
     */
    public final void setServerTime(final long time) {
        synchronized (this.timeLock) {
            this.resetTimeCounters();
            this.serverTime = time;
            this.markChanged();
        }
    }

    public static boolean debugLogging;
    public static boolean notifyOnChange;

    /**
     * Tags -4, 7, 8, 11, 12, 14, 15, 16, 18, 19 and 20 are read without a containsKey check, so
     * they must be present with the expected boxed type, or unboxing throws before the rest is
     * applied. Most other fields keep their earlier values when their tag is missing.
     */
    public void applyServerParams(final Context ctx, final Hashtable params) {
        this.params = params;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Tag 3 is in seconds; for example 5 gives 5000 ms. Without tag 2 the interval falls back
        // to 2000 ms, and pollEnabled keeps whatever value it had.
        if (this.params.containsKey(2) && (boolean)this.params.get(2)) {
            this.pollEnabled = true;
            this.pollIntervalMs = (int)this.params.get(3) * 1000;
        }
        else {
            this.pollIntervalMs = 2000;
        }
        // Tag 4 is applied only while serverTime is still 0.
        if (this.params.containsKey(4)) {
            this.setServerTimeIfUnset((long)this.params.get(4));
        }
        if (this.params.containsKey(4)) {
            this.setServerTimeIfUnset((long)this.params.get(4));
        }
        if (this.params.containsKey(42)) {
            this.table76Hash = (int)this.params.get(42);
        }
        if (this.params.containsKey(54)) {
            this.gpsTimeout = (int)this.params.get(54);
        }
        if (this.params.containsKey(43)) {
            this.table74Hash = (int)this.params.get(43);
        }
        if (this.params.containsKey(44)) {
            this.maxSpeed = (int)this.params.get(44);
        }
        if (this.params.containsKey(50)) {
            this.table89Hash = (int)this.params.get(50);
        }
        if (this.params.containsKey(49)) {
            this.table88Hash = (int)this.params.get(49);
        }
        if (this.params.containsKey(51)) {
            this.table90Hash = (int)this.params.get(51);
        }
        if (this.params.containsKey(52)) {
            this.table91Hash = (int)this.params.get(52);
        }
        if (this.params.containsKey(55)) {
            this.table100Hash = (int)this.params.get(55);
        }
        if (this.params.containsKey(48)) {
            this.table87Hash = (int)this.params.get(48);
        }
        if (this.params.containsKey(45)) {
            this.table83Hash = (int)this.params.get(45);
        }
        if (this.params.containsKey(46)) {
            this.table84Hash = (int)this.params.get(46);
        }
        if (this.params.containsKey(47)) {
            this.table85Hash = (int)this.params.get(47);
        }
        if (this.params.containsKey(53)) {
            this.rateMultiplier = (double)this.params.get(53);
        }
        if (this.params.containsKey(56)) {
            this.autoShowMapMeters = (int)this.params.get(56);
        }
        if (this.params.containsKey(57)) {
            this.serverVersion = (String)this.params.get(57);
            currentVersion = new Version(this.serverVersion);
        }
        // Tags -4, 7 and 19 may be null; in that case null is passed on as it is.
        TaxometerManager.getInstance().setButtonActions((Vector)this.params.get(-4));
        if (this.params.containsKey(5)) {
            TaxometerManager.getInstance().setMessages((Hashtable)this.params.get(5));
        }
        TaxometerManager.getInstance().setServices((Vector)this.params.get(7));
        TaxometerManager.getInstance().setLinkedPayment((boolean)this.params.get(8));
        TaxometerManager.getInstance().setRoundingMode((byte)this.params.get(11));
        TaxometerManager.getInstance().setRoundingStep((double)this.params.get(12));
        // commit writes the preference synchronously before the method continues.
        if (this.params.containsKey(13)) {
            prefs.edit().putString("servers", (String)this.params.get(13)).commit();
        }
        if (this.params.containsKey(9)) {
            this.markInitialized((boolean)this.params.get(9));
        }
        if (this.params.containsKey(10)) {
            this.setStatusText((String)this.params.get(10));
        }
        // Tags 14 to 16 can only hide the server, login and password fields; a false value never
        // makes them visible again.
        if ((boolean)this.params.get(14)) {
            prefs.edit().putBoolean("servers_is_visible", false).commit();
        }
        if ((boolean)this.params.get(15)) {
            prefs.edit().putBoolean("login_is_visible", false).commit();
        }
        if ((boolean)this.params.get(16)) {
            prefs.edit().putBoolean("password_is_visible", false).commit();
        }
        // The seek mode is on only when bit 512 of the tag 20 flags is set.
        this.CONFIG_USE_SEEK = this.hasFlag((short)this.params.get(20), ServerConfig.flagBit512);
        if (this.params.containsKey(21)) {
            // The two times of day packed one byte per part, the night hour in the high byte.
            final int ver = (int)this.params.get(21);
            // For example, 0x17000900 gives day 9:00 and night 23:00, the same as the constructor
            // defaults; any part above 127 becomes negative after the cast to byte.
            this.dayMinute = (byte)(ver & 0xFF);
            this.dayHour = (byte)(ver >> 8 & 0xFF);
            this.nightMinute = (byte)(ver >> 16 & 0xFF);
            this.nightHour = (byte)(ver >> 24 & 0xFF);
        }
        this.secureMode = false;
        if (this.params.containsKey(24)) {
            final short flags = (short) this.params.get(24);
            // Bits MODE_1 and MODE_2 of tag 24 are passed to AlarmSignal as two separate silence
            // switches.
            AlarmSignal.setSilenced(SettingsMessage.hasFlag(flags, SettingsMessage.MODE_1), SettingsMessage.hasFlag(flags, SettingsMessage.MODE_2));
            this.secureMode = SettingsMessage.hasFlag(flags, SettingsMessage.MODE_4);
        }
        // The order journal is flushed on every apply.
        OrderJournal.getInstance(ctx).sendNow();
        // Tag 18 is in seconds; for example 30 gives a ping timeout of 30000 ms.
        TaxiService.pingTimeout = (int) this.params.get(18) * 1000;
        this.allowedTypes = (Vector)this.params.get(19);
        if (this.params.containsKey(28)) {
            this.featureR = (boolean)this.params.get(28);
        }
        if (this.params.containsKey(29)) {
            this.featureS = (boolean)this.params.get(29);
        }
        if (this.params.containsKey(30)) {
            this.featureT = (boolean)this.params.get(30);
        }
        if (this.params.containsKey(31)) {
            this.featureU = (boolean)this.params.get(31);
        }
        // Unlike most fields, the retry count resets to 0 when its tag is missing.
        if (this.params.containsKey(32)) {
            this.retryCount = (int)this.params.get(32);
        }
        else {
            this.retryCount = 0;
        }
        if (this.params.containsKey(40)) {
            this.customText = (String)this.params.get(40);
        }
        if (this.params.containsKey(41)) {
            this.photoSizeMode = (int)this.params.get(41);
        }
        if (this.params.containsKey(67)) {
            this.photoMaxWidth = (int)this.params.get(67);
        }
        if (this.params.containsKey(68)) {
            this.photoMaxHeight = (int)this.params.get(68);
        }
        if (this.params.containsKey(66)) {
            this.driverPhotoSizeMode = (int)this.params.get(66);
        }
        if (this.params.containsKey(65)) {
            this.pollLimit = (int)this.params.get(65);
        }
        if (this.params.containsKey(60)) {
            this.driverPhotoMaxHeight = (int)this.params.get(60);
        }
        if (this.params.containsKey(59)) {
            this.driverPhotoMaxWidth = (int)this.params.get(59);
        }
        if (this.params.containsKey(69)) {
            this.guid = (String)this.params.get(69);
        }
        if (this.params.containsKey(58)) {
            this.photoFileName = (String)this.params.get(58);
        }
        else {
            this.photoFileName = "";
        }
        if (this.params.containsKey(62)) {
            this.settlementsText = (String)this.params.get(62);
        }
        if (this.params.containsKey(61)) {
            this.rating = (int)this.params.get(61);
        }
        if (this.params.containsKey(63)) {
            this.score = (double)this.params.get(63);
            // A negative score turns the score off: -1.0 gives false, while 0.0 gives true.
            this.scoreEnabled = !(this.score < 0.0);
        }
        if (this.params.containsKey(64)) {
            this.balance = (int)this.params.get(64);
        }
        if (this.params.containsKey(70)) {
            // The port is stored as decimal text; for example 8080 becomes "8080".
            ServerConfig.serverPort = "" + (int)this.params.get(70);
        }
        if (this.params.containsKey(71)) {
            ServerConfig.debugLogging = (boolean)this.params.get(71);
        }
        if (this.params.containsKey(72)) {
            ServerConfig.notifyOnChange = (boolean)this.params.get(72);
        }
    }

    /**
     * If the JSON is malformed, the error is logged and an empty address list is used instead, so
     * settingsStore is never left null after this call.
     */
    public void initSettings(final Context ctx, final JSONArray servers) {
        synchronized (ServerConfig.settingsLock) {
            try {
                this.settingsStore = new ServerAddressList(servers);
            }
            catch (JSONException e) {
                Logger.logException(e);
                this.settingsStore = new ServerAddressList();
            }
        }
    }

    void setStatusText(final String text) {
        this.statusText = text;
    }

    boolean initialized;


    void markInitialized(final boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Both the converted value and its signed byte form are looked up, so a converted 200 matches
     * a list entry of either 200 or -56.
     */
    public boolean isAllowedType(final int type) {
        final int orderType = UnsignedBytes.toUnsigned(type);
        return this.allowedTypes == null || this.allowedTypes.contains(orderType) || this.allowedTypes.contains((int) (byte) orderType);
    }

    /**
     * Single-bit masks meant for hasFlag.
     */
    static byte flagBit1 = 1;
    static byte flagBit2 = 2;
    static byte flagBit4 = 4;
    static byte flagBit8 = 8;
    static byte flagBit16 = 16;
    static byte flagBit32 = 32;
    static byte flagBit64 = 64;
    static short flagBit128 = 128;
    static short flagBit256 = 256;
    static short flagBit512 = 512;
    static short flagBit1024 = 1024;

    /**
     * True only when every bit of flag is set in mark; for example, mark 0x0203 with flag 512
     * gives true.
     */
    final boolean hasFlag(final short mark, final int flag) {
        return (mark & flag) == flag;
    }

    /**
     * Options 1 to 4 map to tags 35 to 38 and option 6 maps to tag 39; any other option leaves key
     * at 0 and reads tag 0. A missing tag returns 0.
     */
    public int getOptionValue(final int option) {
        int key = 0;
        switch (option) {
            case 1:{
                key = 35;
                break;
            }
            case 2:{
                key = 36;
                break;
            }
            case 3:{
                key = 37;
                break;
            }
            case 4:{
                key = 38;
                break;
            }
            case 6:{
                key = 39;
                break;
            }
        }
        if (this.params.containsKey(key)) {
            return (int)this.params.get(key);
        }
        return 0;
    }

    /**
     * Moves the address list on to its next entry under settingsLock; initSettings must have run
     * first.
     */
    public void saveSettings(final Context context, final SharedPreferences preferences) {
        synchronized (ServerConfig.settingsLock) {
            this.settingsStore.advanceIndex(context, preferences);
        }
    }

    public boolean isSecureMode() {
        return this.secureMode;
    }

    boolean smallScreenChecked;
    boolean smallScreen;

    /**
     * The first call reads the screen_type resource and caches whether it equals "small", ignoring
     * case; later calls return the cached value. Concatenating with "" turns a null string into
     * the text "null".
     */
    public boolean isSmallScreen(final Context context) {
        if (this.smallScreenChecked) {
            return this.smallScreen;
        }
        this.smallScreenChecked = true;
        return this.smallScreen = ("" + context.getResources().getString(R.string.screen_type)).equalsIgnoreCase("small");
    }


    /**
     * Sets serverTime only while it is 0, but marks the config as changed on every call.
     */
    public final void setServerTimeIfUnset(final long time) {
        synchronized (this.timeLock) {
            if (this.serverTime == 0L) {
                this.serverTime = time;
            }
            this.markChanged();
        }
    }

    /**
     * Locks on the instance rather than on timeLock, so it can be called while timeLock is held.
     */
    public final synchronized void markChanged() {
        this.changed = true;
    }

    /**
     * Takes no lock itself; setServerTime calls it while holding timeLock.
     */
    public final void resetTimeCounters() {
        this.lastCheck = 0L;
        this.lastSync = 0L;
        this.lastDelta = 0L;
        this.timeOffset = 0L;
    }

    public final long getServerTime() {
        synchronized (this.timeLock) {
            return this.serverTime;
        }
    }

    public boolean CONFIG_USE_SEEK;
    public int pollIntervalMs;
    public byte lastStatus;
    public byte lastCode;
    public byte nightHour;
    public byte nightMinute;
    public byte dayHour;
    public byte dayMinute;
    long lastCheck;
    long lastSync;
    long lastDelta;
    long timeOffset;
    private boolean changed;
    long serverTime;
    Object timeLock;
    String statusText;

    // Local clock plus the server offset; a local clock jump of more than five minutes is compensated.
    public long getAdjustedTime() {
        final long currentTime = System.currentTimeMillis();
        boolean resetFlag = false;
        if (this.lastCheck > 0L && Math.abs(currentTime - this.lastCheck) > 300000L) {
            resetFlag = true;
            this.timeOffset += this.lastCheck - currentTime;
        }
        this.lastCheck = currentTime;
        final long adjustedTime = currentTime + this.getServerTime();
        if (this.lastSync > 0L && Math.abs(adjustedTime - this.lastSync) > 300000L && !resetFlag) {
            this.setServerTimeIfUnset(this.lastDelta);
        }
        this.lastSync = adjustedTime;
        this.lastDelta = this.getServerTime();
        return adjustedTime + this.timeOffset;
    }

    public boolean isReady() {
        return this.initialized;
    }

    public String getStatusText() {
        return this.statusText;
    }

    /**
     * Always -1.
     */
    public int getNoValue() {
        return -1;
    }

    /**
     * Passes the table hashes to TableStorage for tables 89, 88, 90, 91 and 87; table 100 is
     * checked only when compareAppVersion returns 1.
     */
    public void reportCounters() {
        TableStorage.getInstance().checkTableHash(89, this.table89Hash);
        TableStorage.getInstance().checkTableHash(88, this.table88Hash);
        TableStorage.getInstance().checkTableHash(90, this.table90Hash);
        TableStorage.getInstance().checkTableHash(91, this.table91Hash);
        TableStorage.getInstance().checkTableHash(87, this.table87Hash);
        if (ServerConfig.compareAppVersion(ServerConfig.appVersion) == 1) {
            TableStorage.getInstance().checkTableHash(100, this.table100Hash);
        }
    }

    /**
     * False until initSettings has run, and also when the address list holds no addresses.
     */
    public boolean isSettingsLoaded() {
        synchronized (ServerConfig.settingsLock) {
            return this.settingsStore != null && this.settingsStore.hasAddresses();
        }
    }

    public boolean pollEnabled;

    // Read by the screens and the taximeter. No settings tag is known to carry these, so they
    // keep their defaults.
    public boolean hideTimeText;
    public boolean dispatcherCallEnabled;
    /** Driver info refresh period in seconds; 0 turns the refresh off. */
    public int refreshSeconds;
    /** A ride shorter than this (seconds) can't be finished; 0 means no minimum. */
    public int minRideSeconds;
    /** Scales the straight-line distance restored after a restart. */
    public double distanceFactor = 1.0D;
    String supportPhone = "";
    boolean supportCallEnabled;

    /** Settings key for the took-order screen layout (value 1 = the configured table). */
    public static final int TOOK_SCREEN_SETTING = -3;

    /**
     * A number from the last settings, or 0 when the key is absent or not a number.
     */
    public static int getIntSetting(final int key) {
        // Reads the singleton's last table and truncates any Number to an int; for example a
        // Double of 2.7 gives 2.
        final Hashtable settings = ServerConfig.getInstance().params;
        if (settings != null && settings.get(key) instanceof Number) {
            return ((Number) settings.get(key)).intValue();
        }
        return 0;
    }

    public String getSupportPhone() {
        return this.supportPhone;
    }

    public boolean isSupportCallEnabled() {
        return this.supportCallEnabled;
    }
}
