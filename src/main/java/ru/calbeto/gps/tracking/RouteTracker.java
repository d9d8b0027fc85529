/*
 * start and stop only flip started. update spawns a worker thread that runs fetch, which builds
 * the request URL, parses the JSON reply and calls the listener. started is volatile because the
 * worker thread reads it.
 */
package ru.calbeto.gps.tracking;

import android.content.Context;

import org.json.JSONObject;

import ru.calbeto.http.request.ApiClient;
import ru.calbeto.taxi.driver.util.ErrorLog;

/**
 * Fetches the device's position from source, an HTTP address: GET source?uuid=UUID answers with
 * a JSON object {"latitude": ..., "longitude": ..., "invalid": false}. start fetches at once,
 * update fetches again while started (one request at a time), stop ends the deliveries.
 */
public class RouteTracker {

    final MapEventListener listener;
    final String uuid;
    final String source;
    volatile boolean started = false;
    Thread worker;

    public RouteTracker(Context context, MapEventListener listener, String uuid, String source) {
        this.listener = listener;
        this.uuid = uuid;
        this.source = source;
    }

    public synchronized void start() {
        started = true;
        update();
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized void update() {
        // A call made while a fetch is running is dropped, not queued.
        if (!started || (worker != null && worker.isAlive())) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, "Запрос местоположения");
        worker.start();
    }

    void fetch() {
        try {
            // uuid is appended with ? or & depending on whether source already has a query: "pos"
            // becomes "pos?uuid=U", and "pos?a=1" becomes "pos?a=1&uuid=U".
            String url = source + (source.indexOf('?') < 0 ? "?" : "&") + "uuid=" + uuid;
            PositionData data = parse(ApiClient.getText(url));
            // This is checked after the reply arrives, so a stop during the request suppresses
            // delivery.
            if (started) {
                listener.onPositionReceived(data);
            }
        } catch (Exception e) {
            ErrorLog.log("Ошибка при получении местоположения", e);
        }
    }

    static PositionData parse(String reply) throws Exception {
        JSONObject json = new JSONObject(reply);
        PositionData data = new PositionData();
        data.latitude = json.optString("latitude", null);
        data.longitude = json.optString("longitude", null);
        // A missing latitude or longitude also marks the position invalid, whatever the reply
        // says.
        data.invalid = json.optBoolean("invalid", false) || data.latitude == null || data.longitude == null;
        return data;
    }
}
