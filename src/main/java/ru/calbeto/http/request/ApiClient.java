/*
 * Runs HTTP calls through two OkHttp clients: an ordinary one, and a background one with long
 * timeouts. It also keeps a queue that one worker thread serves. start must run before any call,
 * because both clients stay null until it runs; stop cancels the clients, clears them and
 * interrupts the worker. enqueue adds the request to pendingRequests and its id to pendingIds,
 * starts the worker if none exists and wakes it through queueSignal. The worker calls executeText
 * or executeBytes and then hands results back either directly or through deferredCallbacks.
 */
package ru.calbeto.http.request;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import ru.calbeto.taxi.driver.util.ErrorLog;

public class ApiClient {
    /**
     * Used for every POST and for GET requests without the long-timeout flag; null before start
     * and after stop.
     */
    static OkHttpClient client;
    static OkHttpClient backgroundClient;
    static Thread workerThread;

    /**
     * These values are read only inside start, so a change takes effect at the next start.
     */
    public static int connectTimeoutMs = 30000;
    public static int readTimeoutMs = 60000;
    public static int writeTimeoutMs = 60000;
    public static int backgroundConnectTimeoutMs = 30000;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes, for slow background transfers.
     */
    public static int backgroundReadTimeoutMs = 10 * 60 * 1000;
    public static int backgroundWriteTimeoutMs = 10 * 60 * 1000;

    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType TEXT_MEDIA_TYPE
            = MediaType.parse("application/text; charset=utf-8");
    public static final MediaType BINARY_MEDIA_TYPE
            = MediaType.parse("application/binary");

    /**
     * Compared with HttpRequest.mode; any value other than POST takes the GET branch in
     * executeText and executeBytes.
     */
    public static final int GET = 0;
    public static final int POST = 1;

    /**
     * Blocking call on the ordinary client; no customizer or long-timeout handling here.
     */
    public static String getText(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        return client.newCall(request).execute().body().string();
    }

    public static String postText(String url, String json) throws IOException {
        // The body is sent with TEXT_MEDIA_TYPE, not JSON_MEDIA_TYPE.
        RequestBody body = RequestBody.create(TEXT_MEDIA_TYPE, json);

        Request request = new Request.Builder().url(url).post(body).build();

        return client.newCall(request).execute().body().string();
    }

    public static String executeText(HttpRequest request) throws IOException {
        // POST goes through postText, so a RequestCustomizer and the long-timeout flag only affect
        // GET requests.
        if (request.mode == POST) {
            return postText(request.url, request.payload);
        } else {
            Request.Builder builder = new Request.Builder();
            if (request instanceof RequestCustomizer) {
                // The customizer gets an empty builder and must set the URL itself; request.url is
                // not applied on this path.
                builder = ((RequestCustomizer)request).customize(builder);
            } else {
                builder = builder.url(request.url);
            }
            Request getRequest;
            getRequest = builder.build();
            return (request.isLongTimeout() ? backgroundClient : client).newCall(getRequest).execute().body().string();
        }
    }

    public static void stop() {
        try {
            // Runs under lock so that the worker and enqueue never see a half-cleared state;
            // stopped is set first so the worker loop ends.
            synchronized (lock) {
                stopped = true;
                client.cancel((Object) null);
                client = null;
                backgroundClient.cancel((Object) null);
                backgroundClient = null;
                if (workerThread != null) {
                    workerThread.interrupt();
                }
            }
        } catch (Exception ex) {
            ErrorLog.log("Ошибка при остановке \"Отправка запросов на сервер\"", ex);
        } finally {
            // Cleared even when stopping throws, so the next enqueue creates a new worker.
            workerThread = null;
        }
    }

    /**
     * Searches in order: requests still queued, then results waiting in deferredCallbacks, then
     * requests already being sent. Each of the first two stops after the first match.
     */
    public static void cancelRequest(long requestId) {
        synchronized (lock) {
            for (int i = pendingRequests.size()-1; i>=0 ; i--) {
                if (pendingRequests.get(i).requestId == requestId) {
                    pendingRequests.removeElementAt(i);
                    // A queued request loses its id as well, so no trace of it stays behind.
                    pendingIds.remove(Long.valueOf(requestId));
                    return;
                }
            }
            for (int i = deferredCallbacks.size()-1; i>=0 ; i--) {
                if (deferredCallbacks.get(i).request.getRequestId() == requestId) {
                    deferredCallbacks.removeElementAt(i);
                    return;
                }
            }
            // The request is in flight: removing its id makes the worker drop the result when the
            // call returns.
            if (pendingIds.contains(requestId)) {
                pendingIds.removeElementAt(pendingIds.indexOf(requestId));
            }
        }
    }

    /**
     * Replaces both clients with new ones built from the current timeout fields; the worker is not
     * started here but on the first enqueue.
     */
    public static void start() {
        synchronized (lock) {
            stopped = false;
            client = new OkHttpClient();
            client.setConnectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
            client.setReadTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
            client.setWriteTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);

            backgroundClient = new OkHttpClient();
            backgroundClient.setConnectTimeout(backgroundConnectTimeoutMs, TimeUnit.MILLISECONDS);
            backgroundClient.setReadTimeout(backgroundReadTimeoutMs, TimeUnit.MILLISECONDS);
            backgroundClient.setWriteTimeout(backgroundWriteTimeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * lock guards the three vectors and the client fields; queueSignal is a separate monitor used
     * only to wake the waiting worker.
     */
    static final Object lock = new Object();
    static final Object queueSignal = new Object();

    /**
     * FIFO queue: the worker always takes index 0.
     */
    static Vector<HttpRequest> pendingRequests = new Vector<>();
    /**
     * Ids of requests that are queued or in flight; the worker delivers a result only while the id
     * is still here.
     */
    static Vector<Long> pendingIds = new Vector<>();
    static boolean stopped = false;
    static Vector<PendingCallback> deferredCallbacks = new Vector<>();

    /**
     * Timestamped now; the worker delivers it only once more than 500 ms have passed.
     */
    static void enqueueError(HttpRequest request, String message) {
        synchronized (lock) {
            deferredCallbacks.add(new PendingCallback(System.currentTimeMillis(), message, request));
        }
    }

    public static byte[] postBytes(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(TEXT_MEDIA_TYPE, json);

        Request request = new Request.Builder().url(url).post(body).build();

        return client.newCall(request).execute().body().bytes();
    }
    public static byte[] executeBytes(HttpRequest request) throws IOException {
        if (request.mode == POST) {
            return postBytes(request.url, request.payload);
        } else {
            Request.Builder builder = new Request.Builder();
            if (request instanceof RequestCustomizer) {
                builder = ((RequestCustomizer)request).customize(builder);
            } else {
                builder = builder.url(request.url);
            }
            Request okRequest = builder.build();
            return (request.isLongTimeout() ? backgroundClient : client).newCall(okRequest).execute().body().bytes();
        }
    }

    private static void startWorker() {
        // Called from enqueue under lock, so two enqueues cannot both create a worker.
        if (workerThread == null) {
            workerThread = new RequestWorker();
            workerThread.setName("Отправка запросов на сервер");
            workerThread.start();
        }
    }

    public static void enqueue(HttpRequest request) {
        synchronized (lock) {
            startWorker();
            synchronized (lock) {
                pendingRequests.add(request);
                // The id is added together with the request; without it the worker would treat the
                // result as cancelled and drop it.
                pendingIds.add(request.getRequestId());
            }
            synchronized (queueSignal) {
                // Wakes the worker early from its 500 ms wait.
                queueSignal.notify();
            }
        }
    }

    static void deferResponse(HttpRequest request) {
        // Timestamp taken before locking; the worker will not deliver it before 500 ms have
        // passed.
        PendingCallback callback = new PendingCallback(System.currentTimeMillis(), request);
        synchronized (lock) {
            deferredCallbacks.add(callback);
        }
    }
}
