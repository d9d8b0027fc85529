/*
 * Wraps the Android LocationManager as one shared LocationListener for the GPS provider.
 * setContext must run before the first getInstance, because the constructor gets the location
 * service from that static context. startListening subscribes on the main looper. Each
 * onLocationChanged stores the fix in static fields, moves the state between 1 and 2, and, at most
 * once per two seconds, updates GeoMath speed and passes the coordinates to LocationUpdateListener
 * subscribers. checkStale, called from outside, clears the fix once notifications stop, and
 * fillFromCache and fillPosition give callers a coordinate vector.
 */
package ru.calbeto.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

public class GpsTracker implements LocationListener {

    static GpsTracker instance;
        
    /**
     * getInstance passes this to the constructor, which calls getSystemService on it, so a null
     * here makes the first getInstance throw.
     */
    static Context context;
        
    /**
     * Coordinates of the last fix; checkStale leaves them in place and sends them out once more
     * with speed 0.
     */
    static double lastLatitude;
    static double lastLongitude;
    /**
     * Adjusted server time of the last fix. 0 means there is no fix; checkStale tests for 0 and
     * also sets it.
     */
    static long lastFixTime;
    static double lastBearing;
        
    /**
     * Milliseconds between requested updates. checkStale treats three of these without a
     * notification round, 15000 ms by default, as a lost fix.
     */
    public static long updateInterval = 5000L;
    public static float minDistance = 5.0F;

    /**
     * Listeners are guarded by this Vector's own monitor. Notifiers clone it under that monitor
     * and call the copy outside it, so callbacks may add or remove listeners.
     */
    static Vector listeners = new Vector();
        
    /**
     * Local clock time of the last location or status event; getSatellites reports 0 once this is
     * more than 120000 ms old.
     */
    static long lastEventTime = 0;        
    static int satellites = 0;
        
    /**
     * Guards the cached fix that fillFromCache reads.
     */
    static Object fixLock = new Object();


    static int replayDelayMs = 1000;
    private static int sequence = 0;
    /**
     * Points GpsReplayer feeds through onLocationChanged; they must be filled before a replay
     * runs.
     */
    static Vector replayPoints =  null;
    private static Runnable replayTask = new GpsReplayer();

    int state;
    Vector stateObservers;
    Object observersLock = new Object();
    /**
     * Guarded by listenLock, so repeated startListening or stopListening calls subscribe or
     * unsubscribe only once.
     */
    boolean listening = false;
    Object listenLock = new Object();
    LocationManager locationManager;
    /**
     * Location of the last notification round, not of every fix. null means the next round only
     * records the location and calls no listener.
     */
    public Location lastLocation;
    /**
     * Adjusted time of the last notification round, used for the two-second gap and for the
     * staleness test in checkStale.
     */
    public long lastLocationTime;
    Object updateLock = new Object();
    /**
     * Set by the first non-empty coordinates; cleared by empty ones, by stopListening or by
     * onProviderDisabled.
     */
    boolean hasValidFix = false;

    protected GpsTracker(Context context) {
        this.state = 0;
        this.locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        this.stateObservers = new Vector();
    }

    /**
     * Synchronized on the class, so two first callers can't create two instances.
     */
    public final synchronized static GpsTracker getInstance() {
        if (instance == null) {
            instance = new GpsTracker(context);
            log("Создали GPSLocationListener");
        }
        return instance;
    }
        
    public static void setContext(Context context) {
        GpsTracker.context = context;
    }

    public final static void log(String message) {            
        if (AppConfig.isDebug()) {
            Logger.logInfo("GPS: " + message);
        }
    }

    /**
     * Vector.contains uses equals, so a listener equal to one already present isn't added again.
     */
    public static void addListener(LocationUpdateListener lh) {
        synchronized (listeners) {
            log("RegListener");
            if (!listeners.contains(lh))
                listeners.add(lh);
        }
    }

    /**
     * Fills vd from the cache when it holds a recent fix. Otherwise it parses ServerConfig's
     * customText into vd with CoordinateUtils and forces the third element to 0. Returns false
     * when the cache is stale and the text is empty or doesn't parse.
     */
    public final static boolean fillPosition(Context context, MessageListener logListener, Vector vd) {
        boolean ok = true;
        if (!fillFromCache(vd)) {
            String str = ServerConfig.getInstance().customText;
            if ((!FormatUtils.isEmpty(str)) && (CoordinateUtils.parseCoordinates(context, logListener, str, vd))) {
                if (vd.size() > 2) {
                    vd.set(2, new Double(0.0D));
                }
            } else {
                ok = false;
            }
        }
        return ok;
    }

    // uses the cached fix only if it is younger than 90 seconds
    public final static boolean fillFromCache(Vector vd) {
        // The age must also be positive. For example, ct 1000000 and lastFixTime 950000 give
        // 50000, so latitude, longitude and bearing are added in that order. After checkStale sets
        // lastFixTime to 0, the age is ct itself, which fails unless ct is under 90000.
        long ct = ServerConfig.getInstance().getAdjustedTime();
        synchronized (fixLock) {
            if ((ct - lastFixTime < 90000L) && (ct - lastFixTime > 0L)) {
                vd.add(Double.valueOf(lastLatitude));
                vd.add(Double.valueOf(lastLongitude));
                vd.add(Double.valueOf(lastBearing));
                return true;
            }
        }
        return false;
    }
        
    public static void removeListener(LocationUpdateListener lh) {
        synchronized (listeners) {
            log("UnRegListener");
            if (listeners.contains(lh))
                listeners.remove(lh);
        }
    }
        
    /**
     * For example, a last event 130000 ms ago gives 0 whatever count was stored.
     */
    public static int getSatellites() {
        if (System.currentTimeMillis() - lastEventTime > 120000L) {
            return 0;
        }
        return satellites;
    }

    public static double getLastLatitude() 
    {
        return lastLatitude;
    }
    
     public static double getLastLongitude()
    {
        return lastLongitude;
    }    
        
    /**
     * Notifies every observer on the calling thread while holding observersLock, even when the
     * state is unchanged.
     */
    public void setState(int state) {
        synchronized (this.observersLock) {
            this.state = state;

            for (Iterator it = this.stateObservers.iterator(); it.hasNext();) {
                StateObserver o = (StateObserver) it.next();
                o.onStateChanged(state);
            }
        }
    }

    public void addStateObserver(StateObserver o) {
        synchronized (this.observersLock) {
            log("RegisterStateObserver");
            if (!this.stateObservers.contains(o))
                this.stateObservers.add(o);
        }
    }

    /**
     * Sets state 1 before subscribing. The request asks for updates no closer than updateInterval
     * ms and 10 m, delivered on the main looper, so onLocationChanged runs on that thread.
     */
    public void startListening() {
        synchronized (this.listenLock) {
            if (!this.listening) {
                log("Запустили прослушку");
                this.listening = true;
                setState(1);
                this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval,10.0f, this, Looper.getMainLooper());
            }
        }
    }

    public void removeStateObserver(StateObserver o) {
        synchronized (this.observersLock) {
            log("UnRegisterStateObserver");
            if (this.stateObservers.contains(o))
                this.stateObservers.remove(o);
        }
    }

    public void stopListening() {
        synchronized (this.listenLock) {
            if (this.listening) {
                log("Остановили прослушку");
                this.listening = false;
                // The next start waits for a fix again (hasFix needs state 2, which a new fix sets).
                this.hasValidFix = false;
                setState(0);
                // Detaches this listener, so no further onLocationChanged calls arrive from the
                // manager.
                this.locationManager.removeUpdates(this);
            }
        }
    }

    /**
     * Acts only while a fix is recorded. If no notification round happened within 3 *
     * updateInterval of the adjusted time, in either direction, it clears the fix time, the last
     * location and GeoMath, then sends each listener the last coordinates with speed 0, time ct
     * and bearing 0. For example, interval 5000, lastLocationTime 100000 and ct 116000 give 16000
     * > 15000. Zeroing lastFixTime makes it fire once until a new fix arrives.
     */
    public void checkStale() {
        synchronized (this.updateLock) {
            long ct = ServerConfig.getInstance().getAdjustedTime();

            if ((lastFixTime != 0L)&& 
                (Math.abs(ct - this.lastLocationTime) > 3L * updateInterval))
            {
                    lastFixTime = 0L;
                    resetLastLocation();
                    GeoMath.reset();
                    Vector listenersClone;
                    synchronized (listeners) {
                        listenersClone = (Vector) listeners.clone();
                    }
                    for (LocationUpdateListener lh : (Vector<LocationUpdateListener>) listenersClone) {
                        log("Отправляем координаты слушателю");
                        try {
                            lh.onLocationUpdate(lastLatitude, lastLongitude, 0.0D, ct, 0);
                        } catch (Exception e) {
                            ErrorLog.log("Ошибка при отправке сообщения об изменении местоположения: " + e.getMessage(), e);
                        }
                    }
            }
        }
    }

        
    public boolean isGpsEnabled() {            
        boolean providerEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (AppConfig.isDebug())
            Logger.logInfo("GPS: Проверили доступность GPS: " + providerEnabled);
        return providerEnabled;
    }

    /**
     * Both flags are needed: onStatusChanged can set state 2 without any coordinates, and
     * hasValidFix stays set when a status change moves the state to 1.
     */
    public boolean hasFix() {
        return (this.hasValidFix) && (this.state == 2);
    }
        
    /**
     * Reads LocationManager's last known GPS location, not this class's cache. Returns [latitude,
     * longitude] without bearing, or null when no location is known.
     */
    public Vector getCurrentPosition() {
        log("Запросли текущее положение");
        Location l = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (l == null) {
            log("Запросли текущее положение - не смогли получить");
            return null;
        }
        Vector coords = new Vector();
        coords.add(Double.valueOf(l.getLatitude()));
        coords.add(Double.valueOf(l.getLongitude()));
        log("Запросли текущее положение - вернули: " + l.getLatitude() + ", " + l.getLongitude());

        return coords;
    }
        
    /**
     * Afterwards the next round passes the two-second test, since lastLocationTime is 0, but it
     * only primes lastLocation and calls no listener.
     */
    public void resetLastLocation() {
        this.lastLocation = null;
        this.lastLocationTime = 0L;
    }

    @Override
    public void onLocationChanged(Location location) {            
        lastEventTime = System.currentTimeMillis();

        synchronized (this.updateLock) {
            long ct = ServerConfig.getInstance().getAdjustedTime();

            double lat = location.getLatitude();
            lastLatitude = lat;
            double lon = location.getLongitude();
            lastLongitude = lon;
            double bearing = location.getBearing();
            lastBearing = bearing;

            log("GPSLocationListener.onLocationChanged Пришли изменения по GPS:" + lat + ", " + lon);

            synchronized (fixLock) {
                lastLatitude = lat;
                lastLongitude = lon;
                // Stamped with the adjusted server time, the same clock that fillFromCache and
                // checkStale compare against.
                lastFixTime = ct;
                lastBearing = bearing;
            }
                
            // setState runs only on a change: non-empty coordinates after none move the state to
            // 2, empty ones after a fix move it back to 1, and repeats do nothing.
            if (!GeoMath.isEmpty(lat, lon)) {
                if (!this.hasValidFix) {
                    this.hasValidFix = true;
                    log("Пришли непустые координаты - выставляем признак, что получаем идут координаты с приёмника");
                    setState(2);
                }
            } else if (this.hasValidFix) {
                this.hasValidFix = false;
                log("Пришли пустые координаты - сбрасываем признак, что получаем идут координаты с приёмника");
                setState(1);
            }
                
            // listeners are notified at most once per two seconds
            if (Math.abs((ct - this.lastLocationTime) / 1000.0D) > 2.0D) {
                // The gap is measured in seconds of adjusted time and must exceed 2. 2500 ms since
                // the last round gives 2.5 and notifies; exactly 2000 gives 2.0 and doesn't.
                Vector listenersClone;
                synchronized (listeners) {
                    listenersClone = (Vector) listeners.clone();
                }
                // A reported speed in m/s is converted to km/h, so 10 m/s becomes 36. Without one,
                // a speed is computed from the new point and the ms since the last round, but only
                // when an earlier round recorded a location.
                if (location.hasSpeed()) {
                    GeoMath.addSpeed(Double.valueOf(location.getSpeed() * 3.6D));
                }
                else if (this.lastLocation != null) {
                    double speed = GeoMath.computeSpeed(Double.valueOf(lat), Double.valueOf(lon), ct - this.lastLocationTime);
                    GeoMath.addComputedSpeed(Double.valueOf(speed));
                }
 
                log("Средняя скорость: " + GeoMath.getAverageSpeed());
                this.lastLocationTime = ct;
                // skip is read before lastLocation is overwritten, so the first round after a
                // reset updates the time and location yet calls no listener.
                boolean skip = this.lastLocation == null;
                this.lastLocation = location;
                for (LocationUpdateListener lh : (Vector<LocationUpdateListener>) listenersClone) {
                    log("Отправляем координаты слушателю");                            
                    if (!skip) {
                        double speed = 0.0D;
                        try {
                            speed = GeoMath.getAverageSpeed();
                            // Listeners get GeoMath's average speed, the fix's own time rather
                            // than ct, and the bearing truncated to int, so 271.8 becomes 271.
                            lh.onLocationUpdate(lat, lon, speed, location.getTime(), Double.valueOf(bearing).intValue());
                        } catch (Exception e) {
                            ErrorLog.log("Ошибка при отправке сообщения об изменении местоположения: " + e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }
        
    @Override
    public void onProviderDisabled(String s) 
    {
        // As after stopListening: once enabled again, a new fix sets state 2.
        this.hasValidFix = false;
        setState(0);
    }
        
    @Override
    public void onProviderEnabled(String s) {
        setState(1);
    }
        
    @Override
    public void onStatusChanged(String s, int status, Bundle bundle) {
        // 0, 1 and 2 are LocationProvider's OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE and AVAILABLE
        // and map straight to the same state; other values leave the state unchanged. Status 2
        // sets state 2 even without coordinates.
        if (status == 0) {
            setState(0);
        } else if (status == 1) {
            setState(1);
        } else if (status == 2) {
            setState(2);
        }
         
        // Falls back to 0 when the bundle is null or has no satellites key.
        if ((bundle != null) && (bundle.containsKey("satellites")))
            satellites = bundle.getInt("satellites", 0);
        else {
            satellites = 0;
        }
        lastEventTime = System.currentTimeMillis();
    }
}
