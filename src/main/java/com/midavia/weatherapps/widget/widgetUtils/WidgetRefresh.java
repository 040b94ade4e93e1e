/*
 * Runs a home-screen widget refresh as a chain of asynchronous steps that all report through one
 * WidgetRefreshListener. refresh decides from the active widget types, the free-app flag and the
 * subscription state whether a refresh may run. getWeather3 halts at night unless the option is a
 * manual "refresh", and otherwise fetches weather for the widget's city. On success,
 * fetchWallpaper asks WallpaperDB for wallpaper metadata, and downloadAndSetImage then loads the
 * image with Glide. Each step reports a failure as onError with a RefreshError category and ends
 * the chain. The StringBuilder created in refresh is threaded through every step, and its text is
 * returned through onHalted when the image finishes loading.
 */
package com.midavia.weatherapps.widget.widgetUtils;

import prefs.AppPrefs;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;
import com.google.firebase.storage.StorageReference;
import com.midavia.weatherapps.GPSTracker;
import com.midavia.weatherapps.GlobalV;
import com.midavia.weatherapps.backend.wallpaperdb.WallpaperDB;
import com.midavia.weatherapps.backend.weatherapi.WeatherAPIHelper;
import com.midavia.weatherapps.backend.weatherapi.model.WDOImageMeta;
import com.midavia.weatherapps.backend.weatherapi.model.WeatherDataObject;
import com.midavia.weatherapps.utils.GlideImageLoader;
import com.midavia.weatherapps.utils.Utilities;

public abstract class WidgetRefresh {

    /**
     * Writes only the message text under the "_WIDGET_REFRESH" log tag.
     */
    private static void logRefresh(Context context, RefreshError type, Exception e, String message) {
        Utilities.log(context, "_WIDGET_REFRESH", message);
    }

    /**
     * On a successful image load, finishes the chain through onHalted with the builder's text; the
     * bitmap itself is not passed on. A Glide error is reported as NETWORK. An exception thrown
     * while starting the load is logged and reported as EXCEPTION.
     */
    private static void downloadAndSetImage(Context context, StorageReference gsReference, String filePath, StringBuilder builder, WeatherDataObject weather, WeatherDataObject.Units units, Integer cityIndex, Integer adaptiveTextColor, WidgetRefreshListener listener) {
        try {
            // The cast assumes the application context is a GlobalV. If it is not, the
            // ClassCastException falls into the catch block below.
            GlideImageLoader.loadImage(context, gsReference, filePath, ((GlobalV)context.getApplicationContext()).getImageOptions(),
                    new GlideImageLoader.GlideImageLoadCallback() {
                        @Override
                        public void onResourceReady(Object resource, DataSource dataSource) {
                            onBitmapLoaded((Bitmap) resource, dataSource);
                        }

                        @Override
                        public void onError(Exception error) {
                            listener.onError(RefreshError.NETWORK, error);
                        }

                        // Declared inside the anonymous callback and reached only through
                        // onResourceReady, which casts the loaded resource to Bitmap.
                        public void onBitmapLoaded(Bitmap resource, DataSource dataSource) {
                            listener.onHalted(builder.toString());
                        }
                    });

        } catch (Exception e) {
            String message = "ERROR: general download error:" + e.getLocalizedMessage();
            logRefresh(context, RefreshError.EXCEPTION, e, message);
            listener.onError(RefreshError.EXCEPTION, e);
        }
    }

    /**
     * Step three: looks up wallpaper metadata for the current weather, using the stored wallpaper
     * setting and the caller's widgetSize. On success it starts the image download; a database
     * error ends the chain with DATABASE.
     */
    private static void fetchWallpaper(Context context, Boolean isNewWallpaper, WallpaperDB.WidgetSize widgetSize, WeatherDataObject weather, StringBuilder builder, WeatherDataObject.Units units, Integer cityIndex, WidgetRefreshListener listener) {
        // First step: Fetch the wallpaper meta from the database
        WallpaperDB.getWallpaper(context,
                false,
                isNewWallpaper,
                AppPrefs.getWallpaperSetting(context),
                widgetSize,
                weather,
                new WallpaperDB.GetWallpaperResultListener() {
                    @Override
                    public void onSuccess(Integer wallpaperid, String collectionName, WDOImageMeta meta) {
                        // Second step: Download the image
                        String theme = meta.getTheme();
                        String filename = meta.getFilename();
                        Integer adaptiveTextColor = meta.getColor();
                        String folder = meta.getFolder();
                        // Downloads use WIDGET_SMALL when any free widget exists and STANDARD
                        // otherwise. This can differ from the widgetSize passed to the database
                        // query, which getWeather3 fixes to WIDGET_SMALL.
                        WallpaperDB.WidgetSize size = wallpaperSizeFor(context) == WallpaperDB.WidgetSize.WIDGET_SMALL ? WallpaperDB.WidgetSize.WIDGET_SMALL : WallpaperDB.WidgetSize.STANDARD;
                        StorageReference gsReference = meta.getStorageReference(context, size);
                        String filePath = meta.getRemotePath(wallpaperSizeFor(context));
                        String message = String.format("-> | %s | %s |", filePath, size);
                        Utilities.log(context, "_WIDGET_REFRESH", message);
                        refreshWithImage(context, gsReference, filePath, builder, weather, units, cityIndex, adaptiveTextColor, listener);

                        // increment image shown count
                        WallpaperDB.incrementShownCount(context, collectionName, wallpaperid);  //when shown in widget
                    }

                    @Override
                    public void onError(String message) {
                        // The database returns only a message, so it is wrapped in an Exception to
                        // fit the listener signature.
                        message = String.format("Wallpaper DB Error:%s", message);
                        Exception e = new Exception(message);
                        reportError(context, RefreshError.DATABASE, e, message);
                        listener.onError(RefreshError.DATABASE, e);
                    }
                });
    }

    /**
     * Any free widget switches the whole refresh to the small image size, even when premium
     * widgets also exist.
     */
    private static WallpaperDB.WidgetSize wallpaperSizeFor(Context context) {
        if (WidgetState.hasFreeWidgets(context)) {
            return WallpaperDB.WidgetSize.WIDGET_SMALL;
        } else {
            return WallpaperDB.WidgetSize.STANDARD;
        }
    }

    private static void reportError(Context context, RefreshError type, Exception e, String message) {
        logRefresh(context, type, e, message);
    }

    /**
     * Step two: reads the location preference (only the exact value "YES" enables current GPS),
     * the unit system and the widget's city index. It then requests weather and continues to
     * fetchWallpaper on success, or reports NETWORK on failure.
     */
    public static void getWeather3(Context context, StringBuilder builder, String option, WidgetRefreshListener listener) {
        Utilities.log(context, "_WIDGET_REFRESH", "->getWeather(..)");

        final boolean accessCurrentGPS = AppPrefs.getUseCurrentLocation(context).equals("YES");
        final WeatherDataObject.Units weatherUnits = AppPrefs.isMetric(context) ? WeatherDataObject.Units.METRIC : WeatherDataObject.Units.US;

        final Integer cityIndex = WidgetState.getCityIndex(context);
        Utilities.log(context, "_WIDGET_REFRESH", "->use city index " + cityIndex);
        final WallpaperDB.WidgetSize widgetSize = WallpaperDB.WidgetSize.WIDGET_SMALL;

        // A night-time refresh goes ahead only when option is exactly "refresh". For example, a
        // scheduled call with option "unknown" at night ends with onHalted and makes no network
        // request.
        if (Utilities.isNightTime() && !option.equals("refresh")) {
            String message = "REFRESH HALTED  -  Only manual refresh at night ";
            Utilities.log(context, "_WIDGET_REFRESH", message);
            listener.onHalted(message);
            return;
        }

        WeatherAPIHelper.RefreshWeatherResultListener weatherListener = new WeatherAPIHelper.RefreshWeatherResultListener() {
            @Override
            public void onSuccess(Integer cityIndex, WeatherDataObject weather, Boolean isNewWallpaper, Boolean hasNewTheme) {
                String message = String.format("-> %s | %s", isNewWallpaper ? "NEW WEATHER DATA" : "CURRENT WEATHER DATA", weather.isNight() ? "NIGHT" : "DAY");
                Utilities.log(context, "_WIDGET_REFRESH", message);

                // Unboxes the Boolean from the callback so that later steps receive a plain true
                // or false value.
                isNewWallpaper = (isNewWallpaper) ? true : false;

                boolean isNewWP = isNewWallpaper;
                message = String.format("-> new wallpaper:%b", isNewWP);
                Utilities.log(context, "_WIDGET_REFRESH", message);

                refreshWithDatabase(context, isNewWallpaper, widgetSize, weather, builder, weatherUnits, cityIndex, listener);
            }

            @Override
            public void onError(Exception e) {
                String message = "weather data:" + e.getLocalizedMessage();
                reportError(context, RefreshError.NETWORK, e, message);
                listener.onError(RefreshError.NETWORK, e);
            }
        };
        // The current GPS location is read and passed on every call; accessCurrentGPS is passed
        // with it.
        WeatherAPIHelper.refreshWeather2(context, "_WIDGET_REFRESH", cityIndex, accessCurrentGPS, GPSTracker.getLocation(context), true, weatherListener);
    }

    /**
     * Package-visible entry point that skips the weather and database steps and starts directly at
     * the image download.
     */
    static void refreshWithImage(Context context, StorageReference gsReference, String filePath, StringBuilder builder, WeatherDataObject weather, WeatherDataObject.Units units, Integer cityIndex, Integer adaptiveTextColor, WidgetRefreshListener listener) {
        downloadAndSetImage(context, gsReference, filePath, builder, weather, units, cityIndex, adaptiveTextColor, listener);
    }

    /**
     * Package-visible entry point that skips the weather request and starts at the wallpaper
     * lookup with weather data the caller already has.
     */
    static void refreshWithDatabase(Context context, Boolean newWallpaper, WallpaperDB.WidgetSize widgetSize, WeatherDataObject weather, StringBuilder builder, WeatherDataObject.Units units, Integer cityIndex, WidgetRefreshListener listener) {
        fetchWallpaper(context, newWallpaper, widgetSize, weather, builder, units, cityIndex, listener);
    }

    /**
     * Step one: a null option becomes "unknown", so it never counts as a manual night refresh.
     * Free widgets are checked before premium ones. A free app refreshes them without a
     * subscription, but a paid app needs an active subscription for either widget type.
     */
    public static void refresh(Context context, String option, WidgetRefreshListener listener) {
        option = option != null ? option : "unknown";
        Utilities.log(context, "_WIDGET_REFRESH", "----> Start Refresh:" + option);

        final StringBuilder builder = new StringBuilder();

        try {
            if (WidgetState.hasFreeWidgets(context)) {
                //free widget
                if (WidgetState.isFreeApp()) {
                    //this is free app
                    Utilities.log(context, "_WIDGET_REFRESH", "is free request");
                    getWeather3(context, builder, option, listener);
                } else {
                    //is paid app
                    if (AppPrefs.hasSubscription(context)) {
                        Utilities.log(context, "_WIDGET_REFRESH", "is subscription request");
                        getWeather3(context, builder, option, listener);
                    } else {
                        String message = "skip: subscription required to refresh free widget";
                        Exception e = new Exception(message);
                        logRefresh(context, RefreshError.EXPIRED, e, message);
                        listener.onError(RefreshError.EXPIRED, e);
                    }
                }
            } else if (WidgetState.hasPremiumWidgets(context)) {
                if (AppPrefs.hasSubscription(context)) {
                    Utilities.log(context, "_WIDGET_REFRESH", "has subscription");
                    getWeather3(context, builder, option, listener);
                } else {
                    String message = "subscription required to refresh premium widget";
                    Exception e = new Exception(message);
                    logRefresh(context, RefreshError.EXPIRED, e, "skip: subscription required to refresh premium widget");
                    listener.onError(RefreshError.EXPIRED, e);
                }
            }

            // Reports EXPIRED only when neither widget type exists. When a refresh was started or
            // refused above, nothing more happens here.
            if (WidgetState.hasPremiumWidgets(context) || WidgetState.hasFreeWidgets(context)) {

            } else {
                String message = "skip: no active widgets";
                Exception e = new Exception(message);
                logRefresh(context, RefreshError.EXPIRED, e, "skip: no active widgets");
                listener.onError(RefreshError.EXPIRED, e);
            }
        } catch (Exception e) {
            String message = "error 1: " + e.getLocalizedMessage();
            logRefresh(context, RefreshError.EXCEPTION, e, message);
            listener.onError(RefreshError.EXCEPTION, e);
            return;
        }
    }

    /**
     * Category passed to onError so the caller can tell an expired subscription or no active
     * widgets (EXPIRED) from network, database and unexpected failures.
     */
    public enum RefreshError {
        EXPIRED,
        EXCEPTION,
        REINSTALL,
        NETWORK,
        DATABASE,
        NONE
    }

    /**
     * onHalted covers both the night-time stop and successful completion after the image loads;
     * onError covers every failure path.
     */
    public interface WidgetRefreshListener {
        void onHalted(String message);
        void onError(RefreshError type, Exception e);
    }
}
