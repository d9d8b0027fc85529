/*
 * Record of a delayed callback. The three-argument form marks an error and keeps its message; the
 * two-argument form marks a success. The timestamp controls when the worker releases it.
 */
package ru.calbeto.http.request;

public class PendingCallback {
    public boolean hasMessage = false;
    public String message;
    public long timestamp;
    public HttpRequest request;

    public PendingCallback(long timestamp, String message, HttpRequest request) {
        this(timestamp, request);
        this.hasMessage = true;
        this.message = message;
    }
    public PendingCallback(long timestamp, HttpRequest request) {
        this.timestamp = timestamp;
        this.request = request;
    }
}
