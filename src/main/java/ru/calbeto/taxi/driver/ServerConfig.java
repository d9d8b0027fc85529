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
    static ServerConfig instance = null;
    protected Hashtable params;
    protected Vector allowedTypes;
    public String serverVersion;
    public double threshold;
    public boolean thresholdEnabled;
    public double rateMultiplier;
    public int rateLimit;
    public String titleText;
    public String commentText;
    public int gpsTimeout;
    public int soundLimit;
    public int minSpeed;
    public int maxSpeed;
    public String customText;
    public int soundTypeA;
    public int soundTypeB;
    public int soundTypeC;
    public int weightA;
    public int weightB;
    public int priorityCode;
    public int modeCode;
    public int pollLimit;
    public int limitA;
    public int limitB;
    public int limitC;
    public String extraInfo;
    public int pageSize;
    public int timeoutX;
    public int timeoutY;
    public int timeoutZ;
    public boolean enableSound;
    public String labelText;
    public int extendedCode;
    public int extraCode;
    public int pollDelay;
    public int retryCount;
    public boolean featureR;
    public boolean featureS;
    public boolean featureT;
    public boolean featureU;
    boolean secureMode;
    public final static Version appVersion = new Version("3.0.23");
    public static Version currentVersion = Version.EMPTY;

    public final static int zeroLength = "".length() + "".length();
    public static String emptyText = "";
    public static final byte[] emptyBytes = new byte[] {};

    public static final int compareAppVersion(final Version verS){
        return Version.compare(ServerConfig.currentVersion, verS);
    }

    public static final synchronized ServerConfig getInstance() {
        if (ServerConfig.instance == null) {
            ServerConfig.instance = new ServerConfig();
        }
        return ServerConfig.instance;
    }

    public ServerConfig() {
        super();
        this.CONFIG_USE_SEEK = false;
        this.lastStatus = -1;
        this.lastCode = -1;
        this.versionMajor = 23;
        this.versionMinor = 0;
        this.versionPatch = 9;
        this.versionBuild = 0;
        this.customText = "";
        this.lastCheck = 0L;
        this.lastSync = 0L;
        this.lastDelta = 0L;
        this.timeOffset = 0L;
        this.changed = false;
        this.serverTime = 0;
        this.timeLock = new Object();
        this.statusText = "";
        this.minSpeed = 0;
        this.maxSpeed = 0;
        this.weightA = 0;
        this.weightB = 0;
        this.soundTypeA = 0;
        this.soundTypeB = 0;
        this.soundTypeC = 0;
        this.extendedCode = 0;
        this.extraCode = 0;
        this.smallScreenChecked = false;
        this.smallScreen = false;
    }

    public static String serverHost;
    public static String serverPath;
    public static String serverPort;

    public static void setEndpoints(final String host, final String path) {
        ServerConfig.serverHost = host;
        ServerConfig.serverPath = path;
    }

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

    static boolean assetsLoaded = false;
    static final Object settingsLock = new Object();
    static JSONObject settingsJson = null;

    // Settings sections are read once from an encoded asset file.
    public final JSONObject getJsonSection(final Context context, final String sectionName) {
        JSONObject result = null;
        synchronized (ServerConfig.settingsLock) {
            try {
                if (!ServerConfig.assetsLoaded) {
                    try {
                        final String assetFile = TextCodec.decode(emptyBytes);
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
                        ServerConfig.assetsLoaded = true;
                        Logger.logException(e);
                        if (AppConfig.isDebug()) {
                            ErrorLog.log("Ошибка при инициализации параметров приложения", e);
                        }
                    }
                }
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

    public final JSONObject getJsonSectionFromBytes(final Context ctx, final byte[] sectionBytes) {
        return this.getJsonSection(ctx, BinaryReader.readText(sectionBytes, true));
    }

    ServerAddressList settingsStore;

    public ServerAddress getSettingsFromPrefs(final Context ctx, final SharedPreferences prefs) {
        synchronized (ServerConfig.settingsLock) {
            return this.settingsStore.getCurrentAddress(ctx, prefs);
        }
    }

    SettingsStore prefsStore;

    public synchronized SettingsStore getPrefs(final Context ctx) {
        if (this.prefsStore == null) {
            this.prefsStore = new SettingsStore(PreferenceManager.getDefaultSharedPreferences(ctx));
        }
        return this.prefsStore;
    }

    public final void setServerTime(final long time) {
        synchronized (this.timeLock) {
            this.resetTimeCounters();
            this.serverTime = time;
            this.markChanged();
        }
    }

    public static boolean debugLogging;
    public static boolean notifyOnChange;

    public void applyServerParams(final Context ctx, final Hashtable params) {
        this.params = params;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (this.params.containsKey(2) && (boolean)this.params.get(2)) {
            this.pollEnabled = true;
            this.pollIntervalMs = (int)this.params.get(3) * 1000;
        }
        else {
            this.pollIntervalMs = 2000;
        }
        if (this.params.containsKey(4)) {
            this.setServerTimeIfUnset((long)this.params.get(4));
        }
        if (this.params.containsKey(4)) {
            this.setServerTimeIfUnset((long)this.params.get(4));
        }
        if (this.params.containsKey(42)) {
            this.soundLimit = (int)this.params.get(42);
        }
        if (this.params.containsKey(54)) {
            this.gpsTimeout = (int)this.params.get(54);
        }
        if (this.params.containsKey(43)) {
            this.minSpeed = (int)this.params.get(43);
        }
        if (this.params.containsKey(44)) {
            this.maxSpeed = (int)this.params.get(44);
        }
        if (this.params.containsKey(50)) {
            this.soundTypeA = (int)this.params.get(50);
        }
        if (this.params.containsKey(49)) {
            this.weightB = (int)this.params.get(49);
        }
        if (this.params.containsKey(51)) {
            this.soundTypeB = (int)this.params.get(51);
        }
        if (this.params.containsKey(52)) {
            this.soundTypeC = (int)this.params.get(52);
        }
        if (this.params.containsKey(55)) {
            this.extendedCode = (int)this.params.get(55);
        }
        if (this.params.containsKey(48)) {
            this.weightA = (int)this.params.get(48);
        }
        if (this.params.containsKey(45)) {
            this.timeoutX = (int)this.params.get(45);
        }
        if (this.params.containsKey(46)) {
            this.timeoutY = (int)this.params.get(46);
        }
        if (this.params.containsKey(47)) {
            this.timeoutZ = (int)this.params.get(47);
        }
        if (this.params.containsKey(53)) {
            this.rateMultiplier = (double)this.params.get(53);
        }
        if (this.params.containsKey(56)) {
            this.extraCode = (int)this.params.get(56);
        }
        if (this.params.containsKey(57)) {
            this.serverVersion = (String)this.params.get(57);
            currentVersion = new Version(this.serverVersion);
        }
        TaxometerManager.getInstance().setButtonActions((Vector)this.params.get(-4));
        if (this.params.containsKey(5)) {
            TaxometerManager.getInstance().setMessages((Hashtable)this.params.get(5));
        }
        TaxometerManager.getInstance().setServices((Vector)this.params.get(7));
        TaxometerManager.getInstance().setLinkedPayment((boolean)this.params.get(8));
        TaxometerManager.getInstance().setRoundingMode((byte)this.params.get(11));
        TaxometerManager.getInstance().setRoundingStep((double)this.params.get(12));
        if (this.params.containsKey(13)) {
            prefs.edit().putString("servers", (String)this.params.get(13)).commit();
        }
        if (this.params.containsKey(9)) {
            this.markInitialized((boolean)this.params.get(9));
        }
        if (this.params.containsKey(10)) {
            this.setStatusText((String)this.params.get(10));
        }
        if ((boolean)this.params.get(14)) {
            prefs.edit().putBoolean("servers_is_visible", false).commit();
        }
        if ((boolean)this.params.get(15)) {
            prefs.edit().putBoolean("login_is_visible", false).commit();
        }
        if ((boolean)this.params.get(16)) {
            prefs.edit().putBoolean("password_is_visible", false).commit();
        }
        this.CONFIG_USE_SEEK = this.hasFlag((short)this.params.get(20), ServerConfig.flagBit512);
        if (this.params.containsKey(21)) {
            // Packed version: one byte per part, major part in the high byte.
            final int ver = (int)this.params.get(21);
            this.versionBuild = (byte)(ver & 0xFF);
            this.versionPatch = (byte)(ver >> 8 & 0xFF);
            this.versionMinor = (byte)(ver >> 16 & 0xFF);
            this.versionMajor = (byte)(ver >> 24 & 0xFF);
        }
        this.secureMode = false;
        if (this.params.containsKey(24)) {
            final short flags = (short) this.params.get(24);
            AlarmSignal.setSilenced(SettingsMessage.hasFlag(flags, SettingsMessage.MODE_1), SettingsMessage.hasFlag(flags, SettingsMessage.MODE_2));
            this.secureMode = SettingsMessage.hasFlag(flags, SettingsMessage.MODE_4);
        }
        OrderJournal.getInstance(ctx).sendNow();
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
            this.pollDelay = (int)this.params.get(41);
        }
        if (this.params.containsKey(67)) {
            this.limitA = (int)this.params.get(67);
        }
        if (this.params.containsKey(68)) {
            this.limitB = (int)this.params.get(68);
        }
        if (this.params.containsKey(66)) {
            this.limitC = (int)this.params.get(66);
        }
        if (this.params.containsKey(65)) {
            this.pollLimit = (int)this.params.get(65);
        }
        if (this.params.containsKey(60)) {
            this.modeCode = (int)this.params.get(60);
        }
        if (this.params.containsKey(59)) {
            this.priorityCode = (int)this.params.get(59);
        }
        if (this.params.containsKey(69)) {
            this.labelText = (String)this.params.get(69);
        }
        if (this.params.containsKey(58)) {
            this.commentText = (String)this.params.get(58);
        }
        else {
            this.commentText = "";
        }
        if (this.params.containsKey(62)) {
            this.titleText = (String)this.params.get(62);
        }
        if (this.params.containsKey(61)) {
            this.pageSize = (int)this.params.get(61);
        }
        if (this.params.containsKey(63)) {
            this.threshold = (double)this.params.get(63);
            this.thresholdEnabled = !(this.threshold < 0.0);
        }
        if (this.params.containsKey(64)) {
            this.rateLimit = (int)this.params.get(64);
        }
        if (this.params.containsKey(70)) {
            ServerConfig.serverPort = "" + (int)this.params.get(70);
        }
        if (this.params.containsKey(71)) {
            ServerConfig.debugLogging = (boolean)this.params.get(71);
        }
        if (this.params.containsKey(72)) {
            ServerConfig.notifyOnChange = (boolean)this.params.get(72);
        }
    }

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

    public boolean isAllowedType(final int type) {
        final int orderType = UnsignedBytes.toUnsigned(type);
        return this.allowedTypes == null || this.allowedTypes.contains(orderType) || this.allowedTypes.contains((int) (byte) orderType);
    }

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

    final boolean hasFlag(final short mark, final int flag) {
        return (mark & flag) == flag;
    }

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

    public boolean isSmallScreen(final Context context) {
        if (this.smallScreenChecked) {
            return this.smallScreen;
        }
        this.smallScreenChecked = true;
        return this.smallScreen = ("" + context.getResources().getString(R.string.screen_type)).equalsIgnoreCase("small");
    }


    public final void setServerTimeIfUnset(final long time) {
        synchronized (this.timeLock) {
            if (this.serverTime == 0L) {
                this.serverTime = time;
            }
            this.markChanged();
        }
    }

    public final synchronized void markChanged() {
        this.changed = true;
    }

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
    public byte versionMajor;
    public byte versionMinor;
    public byte versionPatch;
    public byte versionBuild;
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

    public int getNoValue() {
        return -1;
    }

    public void reportCounters() {
        TableStorage.getInstance().checkTableHash(89, this.soundTypeA);
        TableStorage.getInstance().checkTableHash(88, this.weightB);
        TableStorage.getInstance().checkTableHash(90, this.soundTypeB);
        TableStorage.getInstance().checkTableHash(91, this.soundTypeC);
        TableStorage.getInstance().checkTableHash(87, this.weightA);
        if (ServerConfig.compareAppVersion(ServerConfig.appVersion) == 1) {
            TableStorage.getInstance().checkTableHash(100, this.extendedCode);
        }
    }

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
