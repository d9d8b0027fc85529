/*
 * Callbacks the worker calls; shouldDefer returning false delays delivery.
 */
package ru.calbeto.http.request;

public interface ResponseListener {
    boolean shouldDefer();
    void onResponse(HttpRequest request);
    void onError(HttpRequest request, String message);
}
