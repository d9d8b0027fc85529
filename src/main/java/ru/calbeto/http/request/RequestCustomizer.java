/*
 * GET requests that implement this build their own request, including the URL.
 */
package ru.calbeto.http.request;

import com.squareup.okhttp.Request;

public interface RequestCustomizer {
    Request.Builder customize(Request.Builder builder);
}
