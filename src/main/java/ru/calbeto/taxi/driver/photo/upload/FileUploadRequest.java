/*
 * HTTP request that uploads one file as the POST body, with the binary media type and the long
 * timeout, to the url held by HttpRequest. Only the path is stored, and the body is made from it
 * when customize runs.
 */
package ru.calbeto.taxi.driver.photo.upload;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;

import ru.calbeto.http.request.ApiClient;
import ru.calbeto.http.request.HttpRequest;
import ru.calbeto.http.request.RequestCustomizer;
import ru.calbeto.http.request.ResponseListener;

public class FileUploadRequest extends HttpRequest implements RequestCustomizer {
    private final String filePath;

    public FileUploadRequest(long id, String url, ResponseListener listener, File file) {
        this(id, url, listener, file.getAbsolutePath());
    }

    public FileUploadRequest(long id, String url, ResponseListener listener, String filePath) {
        super(id, url, listener);

        this.filePath = filePath;

        setLongTimeout(true);
    }

    @Override
    public Request.Builder customize(Request.Builder requestBuilder) {
        // A new File is made from the stored path on each call; OkHttp reads the file's contents
        // when the body is written.
        final File file = new File(filePath);
        RequestBody body = RequestBody.create(ApiClient.BINARY_MEDIA_TYPE, file);
        return requestBuilder.url(url)
                .post(body);
    }
}
