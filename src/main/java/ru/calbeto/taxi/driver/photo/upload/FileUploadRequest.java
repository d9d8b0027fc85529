package ru.calbeto.taxi.driver.photo.upload;

import a.a.a.an;
import a.a.a.ao;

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

        setCancelled(true);
    }

    @Override
    public an customize(an requestBuilder) {
        final File file = new File(filePath);
        ao body = ao.a(ApiClient.BINARY_MEDIA_TYPE, file);
        return requestBuilder.a(url)
                .a(body);
    }
}
