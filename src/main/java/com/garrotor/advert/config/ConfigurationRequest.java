/*
 * Fetches, caches and falls back on the partner configuration. request runs fetch on its own
 * thread. fetch sends the saved ETag when a configuration is stored, turns the HTTP answer into a
 * ConfigurationResponse, and saves a new body with its ETag in private preferences. The response
 * is then posted to the main looper for the listener unless cancel was called. loadSaved and
 * createDefault give a configuration without the network.
 */
package com.garrotor.advert.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the configuration for a partner keyword: GET {server}/config?keyword=K, with the saved
 * configuration's ETag, so that the server can answer 304 (status 1). A new configuration
 * (status 0) is saved; any failure is status -1. The listener hears the result on the main thread.
 */
public class ConfigurationRequest {
    /** The configuration server; a setting, pointed at the stand-in on this machine by tests. */
    public static String serverUrl = "https://config.garrotor.example";
    /**
     * Names both the preferences file and the key inside it that holds the saved configuration
     * JSON, so hasSavedConfig is true only after fetch has saved one.
     */
    static final String SETTINGS = "ConfigurationRequest.Settings";
    /**
     * Used by createDefault: location on with no accuracy limit, a battery threshold of 15
     * percent, and a daily refresh.
     */
    static final String DEFAULT = "{\"location\":{\"enabled\":true,\"accuracyLimit\":-1},\"battery\":{\"enabled\":true,\"threshold\":15},"
            + "\"refresh\":{\"enabled\":true,\"intervalMillis\":86400000}}";

    public interface Listener {
        void onConfigurationResponse(ConfigurationResponse response);
    }

    private final String keyword;
    private final String endpoint;
    /**
     * Written by cancel on any thread and read on the main thread, hence volatile.
     */
    private volatile boolean cancelled;

    public ConfigurationRequest(String keyword) {
        this(keyword, null);
    }

    /** endpoint: a diagnostics server used instead of the configuration server, if not null. */
    public ConfigurationRequest(String keyword, String endpoint) {
        this.keyword = keyword;
        this.endpoint = endpoint;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public static boolean hasSavedConfig(Context context) {
        return prefs(context).contains(SETTINGS);
    }

    public AdConfiguration loadSaved(Context context) {
        try {
            // Null when nothing is saved or the saved text does not parse.
            return new AdConfiguration(new JSONObject(prefs(context).getString(SETTINGS, "")));
        } catch (Exception e) {
            return null;
        }
    }

    public AdConfiguration createDefault() {
        try {
            return new AdConfiguration(new JSONObject(DEFAULT));
        } catch (Exception e) {
            // DEFAULT is constant text, so this only fires if that text stops being valid JSON.
            throw new IllegalStateException(e);
        }
    }

    public void request(Context context, final Listener listener, int requestCode) {
        final SharedPreferences prefs = prefs(context.getApplicationContext());
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ConfigurationResponse response = fetch(prefs);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // cancel only stops delivery: the fetch has already run and any new
                        // configuration is already saved.
                        if (!cancelled) {
                            listener.onConfigurationResponse(response);
                        }
                    }
                });
            }
        }).start();
    }

    private ConfigurationResponse fetch(SharedPreferences prefs) {
        try {
            URL url = new URL((endpoint != null ? endpoint : serverUrl) + "/config?keyword=" + Uri.encode(keyword));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // The ETag is sent only once a configuration is saved; a 304 then means that saved
            // copy is still current.
            if (prefs.contains(SETTINGS)) {
                connection.setRequestProperty("If-None-Match", prefs.getString("ETag", ""));
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new ConfigurationResponse(1, 0, null, null);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new ConfigurationResponse(-1, code, "HTTP " + code, null);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            String json = body.toString("UTF-8");
            // The body is parsed before anything is written. Text that is not a JSON object
            // therefore throws, is reported as status -1, and never replaces the saved copy.
            AdConfiguration configuration = new AdConfiguration(new JSONObject(json));
            prefs.edit().putString(SETTINGS, json).putString("ETag", connection.getHeaderField("ETag")).commit();
            return new ConfigurationResponse(0, 0, null, configuration);
        } catch (Exception e) {
            // Errors without an HTTP status, such as I/O or parse failures, carry code 0 and the
            // exception text.
            return new ConfigurationResponse(-1, 0, e.toString(), null);
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
