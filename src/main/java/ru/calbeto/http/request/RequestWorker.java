/*
 * Background loop that runs until ApiClient.stopped is set. Each pass first delivers deferred
 * callbacks older than 500 ms, then takes the oldest queued request and runs it synchronously as
 * bytes or text. A result is delivered only if the request's id is still in pendingIds, so
 * cancelRequest can silently drop it. When the listener's shouldDefer returns false, delivery is
 * parked in deferredCallbacks for a later pass; otherwise the listener is called at once on this
 * thread. With an empty queue the loop waits up to 500 ms on queueSignal.
 */
package ru.calbeto.http.request;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Vector;

import ru.calbeto.taxi.driver.util.Logger;

final class RequestWorker extends Thread {
    @Override
    public void run() {
        while(!ApiClient.stopped) {
            try {
                long now;
                {
                    int i;
                    Vector<PendingCallback> cbs = new Vector<>();
                    now = System.currentTimeMillis();
                    // Collect deferred callbacks older than 500 ms
                    synchronized (ApiClient.lock) {
                        if (ApiClient.deferredCallbacks.size() > 0) {
                            // Walks backwards so removeElementAt does not shift entries not yet
                            // visited. As a result cbs holds ripe callbacks newest-first: if A was
                            // added before B, B is delivered first.
                            for (i = ApiClient.deferredCallbacks.size() - 1; i >= 0; i--) {
                                PendingCallback cb = ApiClient.deferredCallbacks.get(i);
                                // Strictly greater: with timestamp 1000, now 1500 keeps it, and
                                // now 1501 releases it.
                                if (now - cb.timestamp > 500) {
                                    cbs.add(cb);
                                    ApiClient.deferredCallbacks.removeElementAt(i);
                                }
                            }
                        }
                    }
                    // Delivered outside the lock so listener code does not block enqueue or
                    // cancelRequest on other threads.
                    for (i=0; i<cbs.size(); i++) {
                        // Each callback has its own try, so one throwing listener does not stop
                        // the rest.
                        try {
                            PendingCallback cb = cbs.get(i);
                            if (cb.hasMessage && cb.request.listener != null) {
                                cb.request.listener.onError(cb.request, cb.message);
                            } else if (!cb.hasMessage) {
                                cb.request.listener.onResponse(cb.request);
                            }
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    }
                }
                HttpRequest request = null;
                synchronized (ApiClient.lock) {
                    if (ApiClient.pendingRequests.size() > 0) {
                        request = ApiClient.pendingRequests.get(0);
                        ApiClient.pendingRequests.remove(0);
                    }
                }
                if (request == null) {
                    try {
                        synchronized (ApiClient.queueSignal) {
                            // The timeout bounds how long deferred callbacks wait even when
                            // nothing is enqueued; a notify from enqueue ends the wait early.
                            ApiClient.queueSignal.wait(500);
                        }
                    } catch (InterruptedException ignored) {

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Logger.logException(ex);
                    }
                } else {
                    String message;
                    try {
                        if (request.binary) {
                            request.setResponseBytes(ApiClient.executeBytes(request));
                        } else {
                            request.setResponseText(ApiClient.executeText(request));
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                        // Timeouts, EOF and connect failures get fixed messages; anything else
                        // passes ex.getMessage() through, which may be null.
                        if (ex instanceof SocketTimeoutException)
                            message = "SocketTimeout";
                        else if (ex instanceof EOFException) {
                            message = "Сервис недоступен";
                        } else if (ex instanceof ConnectException) {
                            message = "Ошибка передачи данных. Проверьте подключение к сети.";
                        } else {
                            message = ex.getMessage();
                        }

                        {
                            boolean continuing;
                            synchronized (ApiClient.lock) {
                                // The check and the removal happen under one lock, so
                                // cancelRequest cannot slip between them.
                                continuing = ApiClient.pendingIds.contains(request.getRequestId());
                                int index = ApiClient.pendingIds.indexOf(request.getRequestId());
                                if (index >= 0)
                                    ApiClient.pendingIds.removeElementAt(index);
                                if (request.listener != null && continuing && !request.listener.shouldDefer()) {
                                    ApiClient.enqueueError(request, message);
                                    // continue leaves the synchronized block and starts the next
                                    // pass; the error is delivered later by the deferred-callback
                                    // step.
                                    continue;
                                }
                            }
                            if (request.listener != null && continuing) {
                                // Called outside the lock; this branch runs only when shouldDefer
                                // returned true.
                                request.listener.onError(request, message);
                            }
                        }
                        continue;
                    }
                    {
                        boolean continuing;
                        synchronized (ApiClient.lock) {
                            // Reached only after a successful call; the id is removed so a later
                            // cancelRequest finds nothing.
                            continuing = ApiClient.pendingIds.contains(request.getRequestId());
                            if (continuing)
                                ApiClient.pendingIds.removeElementAt(ApiClient.pendingIds.indexOf(request.getRequestId()));
                            if (request.listener != null && continuing && !request.listener.shouldDefer()) {
                                ApiClient.deferResponse(request);
                                continue;
                            }
                        }
                        if (request.listener != null && continuing) {
                            // Called directly on the worker thread, so a slow listener delays
                            // every queued request.
                            request.listener.onResponse(request);
                        }
                    }
                }
            } catch (Exception ex) {
                // Catches anything not handled above so the loop keeps running.
                Logger.logException(ex);
            }
        }
    }
}
