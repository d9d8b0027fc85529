/*
 * Carries one queued call: id, URL, mode, payload and listener go in, and response text or bytes
 * come out. binary decides which ApiClient method the worker uses, and so which response field
 * gets filled. The long-timeout flag sends GET requests through the background client. The id ties
 * the request to ApiClient.pendingIds for cancellation.
 */
package ru.calbeto.http.request;

public class HttpRequest {
    public boolean binary = false;
    long requestId;
    public String url;
    ResponseListener listener;
    public int type;
    public int mode;
    public String payload;
    String response;
    private boolean longTimeout;

    public HttpRequest(int type, long requestId, String url, ResponseListener listener, int mode, String payload) {
        this.requestId = requestId;
        this.url = url;
        this.listener = listener;
        this.type = type;
        this.mode = mode;
        this.payload = payload;
    }

    public HttpRequest(long requestId, String url, ResponseListener listener) {
        // Defaults: type 0, GET mode, empty payload.
        this(0, requestId, url, listener, ApiClient.GET, "");
    }

    public final String getResponseText() {
        return response;
    }

    public final void setResponseText(String response) {
        this.response = response;
    }

    public void setLongTimeout(boolean longTimeout) {
        this.longTimeout = longTimeout;
    }

    public final void setResponseBytes(byte[] response) {
        this.responseBytes = response;
    }

    public final byte[] getResponseBytes() {
        return responseBytes;
    }

    public final long getRequestId() {
        return requestId;
    }

    public boolean isLongTimeout() {
        return longTimeout;
    }

    byte[] responseBytes;
}
