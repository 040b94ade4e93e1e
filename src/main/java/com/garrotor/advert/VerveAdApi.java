/*
 * Builds one GET URL per request and runs the HTTP call on a shared cached thread pool. It posts
 * the outcome back to the main thread. A 200 becomes a response carrying the body, a 204 becomes a
 * response with null markup, and any other status or I/O failure becomes an AdError.
 */
package com.garrotor.advert;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches ads from the ad server: GET {serverUrl}/ad?keyword=&size=WxH&category= answers 200 with
 * the creative's markup, or 204 for no fill. Results come back on the main thread.
 */
public class VerveAdApi {
    /** The ad server; a setting, pointed at the stand-in on this machine by tests. */
    public static String serverUrl = "https://ads.garrotor.example";

    /**
     * Shared by all instances. A cached pool starts threads as needed and reuses idle ones, so
     * concurrent requests don't queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    interface Callback {
        void onResponse(AdResponse response);

        void onError(AdError error);
    }

    void request(final String keyword, final String size, final AdRequest request, final Callback callback) {
        // Only the keyword is URL-encoded. The size is already "WxH" and the category is an enum
        // name, so both go in raw. Without a request or category, the parameter is left off, as in
        // /ad?keyword=k&size=320x480.
        final String url = serverUrl + "/ad?keyword=" + Uri.encode(keyword) + "&size=" + size
                + (request != null && request.category != null ? "&category=" + request.category.name() : "");
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AdResponse response = null;
                AdError error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        response = new AdResponse(read(connection.getInputStream()));
                    } else if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                        response = new AdResponse(null);
                    } else {
                        // A 4xx status such as 404 gives INVALID_REQUEST (404 / 100 = 4). Any
                        // other status, such as 500 or a 3xx, gives INTERNAL.
                        error = new AdError(code / 100 == 4 ? AdError.Kind.INVALID_REQUEST : AdError.Kind.INTERNAL, "HTTP " + code);
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    // Connection and read failures become NETWORK errors carrying the exception
                    // message.
                    error = new AdError(AdError.Kind.NETWORK, e.getMessage());
                }
                // The values are copied into finals so the posted Runnable can capture them. By
                // this point exactly one of the two is set.
                final AdResponse result = response;
                final AdError failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onError(failure);
                        } else {
                            callback.onResponse(result);
                        }
                    }
                });
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies chunks of up to 4096 bytes until read stops returning data.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
