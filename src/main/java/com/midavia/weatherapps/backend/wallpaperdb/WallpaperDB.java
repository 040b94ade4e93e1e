/*
 * Chooses the wallpaper image for a widget from Firestore and describes where to load it from in
 * Cloud Storage. getWallpaper is the entry point. At wallpaper time it first tries a dated,
 * region-matched override; otherwise it picks a theme (at random for shuffle selections), resolves
 * a time key and a condition key from the theme document against the weather data, and queries the
 * images collection for the least-shown match. Outside wallpaper time it re-reads the image
 * already recorded on the WeatherDataObject. Results are written into the object's
 * currentImageMetaData and returned through listener callbacks, while shown counts, consumed
 * overrides and a dev-mode flag that switches every collection and the bucket live in
 * SharedPreferences.
 */
package com.midavia.weatherapps.backend.wallpaperdb;

import common.AppPrefs;
import common.ErrorLogger;
import common.PrefKeys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ComparisonChain;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.midavia.weatherapps.AliasMap;
import com.midavia.weatherapps.backend.weatherapi.WeatherAPIHelper;
import com.midavia.weatherapps.backend.weatherapi.model.WDOImageMeta;
import com.midavia.weatherapps.backend.weatherapi.model.WeatherDataObject;
import com.midavia.weatherapps.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import themes.ThemeInfo;

/**
 * Abstract with only static members, so it is never instantiated; every method works on the
 * Context and WeatherDataObject passed in.
 */
public abstract class WallpaperDB {

    /**
     * Lazily filled by getPreferences on first use and then shared by every later call, whatever
     * Context those calls pass.
     */
    private static SharedPreferences preferences = null;
    private static final String TAG = "WALLPAPER_DB_TAG";

    /**
     * Each collection exists in a dev and a prod form; isDevMode decides which one the getters
     * below return.
     */
    public static final String DEV_THEMES_COLLECTION = "v1_dev_themes";
    public static final String PROD_THEMES_COLLECTION = "v1_prd_themes";
    public static final String DEV_THEME_IMAGES_COLLECTION = "v1_dev_theme_images";
    public static final String PROD_THEME_IMAGES_COLLECTION = "v1_prd_theme_images";
    public static final String PROD_OVERRIDE_IMAGES_COLLECTION = "v1_prd_override_images";
    public static final String DEV_OVERRIDE_IMAGES_COLLECTION = "v1_dev_override_images";
    /**
     * Folder and version segments of the storage path, stored into every WDOImageMeta and used for
     * theme icons as content/v1/<themeId>/icon.png.
     */
    public static final String GCS_KEY_VERSION = "v1";
    public static final String GCS_KEY_FOLDER = "content";
    /**
     * Matched against the app_key field so the override query only returns records for this app.
     */
    private static final String APP_KEY = "kitty";


    ///Helpers

    public static void syncLastModified(final Context context, final Date lastModified, final String theme) {

        // A theme document without last_modified yields null and is skipped entirely.
        if (lastModified != null) {

            final SharedPreferences prefs = context.getSharedPreferences(PrefKeys.LAST_MODIFIED_PREFS, 0);
            // Millisecond timestamp last accepted for this theme, keyed by theme name; a fixed
            // default applies before the first sync.
            final long currentLastModified = prefs.getLong(theme, 1499237100L);
            final Date currentDate = new Date(currentLastModified);

            // Only a newer server timestamp triggers a refresh, so repeated checks with an
            // unchanged theme cost no image query.
            if (lastModified.after(currentDate)) {

                // The query result is not read here; fetching the theme's images from the server
                // refreshes Firestore's local cache, which queryImages reads first.
                FirebaseFirestore.getInstance().collection(getThemeImagesCollection(context))
                        .whereEqualTo("theme_key", theme).get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {
                            // The new timestamp is stored only after a successful fetch, so a
                            // failed refresh is retried on the next check.
                            prefs.edit().putLong(theme, lastModified.getTime()).apply();
                        } else {
                            ErrorLogger.logError(task.getException());
                        }
                    }
                });
            }
        }
    }

    /**
     * For each relevant theme, reads the theme document from the server and passes its
     * last_modified date to syncLastModified; the work is asynchronous and reports nothing back to
     * the caller.
     */
    public static void checkThemeUpdates(final String selectedTheme, final Context context) {


        Set<String> themes = new HashSet<>();
        // A shuffle selection covers every theme in the user's shuffle set; any other value is
        // treated as a single theme id.
        if (selectedTheme.contains("-shuffle")) {
            themes = AppPrefs.getShuffleThemes(context);
        } else {
            themes = new HashSet<String>(Arrays.asList(selectedTheme));
        }

        for (final String theme : themes) {

            FirebaseFirestore.getInstance().collection(WallpaperDB.getThemesCollection(context))
                    .document(theme).get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {

                            Date lastModified = task.getResult().getDate("last_modified");
                            syncLastModified(context, lastModified, theme);
                        }
                    } else {
                        ErrorLogger.logError(task.getException());
                    }
                }
            });
        }
    }

    /**
     * Flips the dev-mode flag, which switches all collection getters and getBucketUrl on their
     * next call.
     */
    public static void toggleEnvironment(Context context) {
        boolean isDev = isDevMode(context);
        AppPrefs.putBoolean(context, PrefKeys.DEV_MODE_KEY, !isDev);
    }


    /**
     * Package-visible entry point that delegates to the private selectBestImage.
     */
    static void selectImageFromQuery(Context context, QuerySnapshot result, WeatherDataObject wdo, String theme, WidgetSize size, final QueryImageTableListener listener) {

        selectBestImage(context, result, wdo, theme, size, listener);
    }


    /**
     * Package-visible entry point that delegates to the private resolveConditionKey.
     */
    static void resolveTimeAndConditionKeys(Context context, DocumentSnapshot result, String theme, WeatherDataObject wdo, final GetTimeKeyAndConditionKeyListener listener) {

        resolveConditionKey(context, result, theme, wdo, listener);
    }

    /**
     * Dev mode always uses a single dev bucket. Otherwise the region is chosen from the default
     * time-zone id, lowercased: for example "Europe/Paris" contains "europe/" and gets the eu
     * bucket, "Asia/Tokyo", "Australia/Sydney" or "Indian/Maldives" get the as bucket, and
     * anything else, such as "America/Chicago" or "UTC", falls through to the us bucket.
     */
    public static String getBucketUrl(Context context) {

        if (isDevMode(context)) return "gs://weather-apps-ddad3.appspot.com";

        String timeZone = TimeZone.getDefault().getID();

        if (timeZone.toLowerCase().contains("asia/") || timeZone.toLowerCase().contains("australia/") || timeZone.toLowerCase().contains("indian/")) {
            return "gs://weather-apps-ddad3-as";
        } else if (timeZone.toLowerCase().contains("europe/")) {
            return "gs://weather-apps-ddad3-eu";
        }
        return "gs://weather-apps-ddad3-us";
    }

    /**
     * Loads the image document recorded on the WeatherDataObject by its wallpaper id in the given
     * collection.
     */
    private static void fetchWallpaperDocument(final Context context, String collection, final String theme, final WidgetSize widgetSize, final WeatherDataObject wdo, final GetImageResultListener listener) {

        // Without a stored wallpaper id there is no document to read, so the listener gets
        // onError, which in fetchWallpaperImage leads to a full theme fetch.
        if (wdo.getWallpaperId().isEmpty()) {

            String message = "Wallpaper id not set - cold be due to upgrade or city reset";
            Utilities.log(context, TAG, message);
            ErrorLogger.logError(new Exception("WallpaperDB.getImage" + message));
            listener.onError(message);
            return;
        }

        final DocumentReference docRef = FirebaseFirestore.getInstance().collection(collection).document(wdo.getWallpaperId());

        // Reads from the local cache only; the cache result, together with the reference, is
        // handed to DocumentCacheCallback.
        docRef.get(Source.CACHE).addOnCompleteListener(new WallpaperDB.DocumentCacheCallback(context, theme, widgetSize, wdo, listener, docRef));
    }

    /**
     * Number of times a wallpaper id has been counted as shown, stored under the id itself in the
     * shared preferences; 0 if it was never recorded.
     */
    public static Integer getShownCount(Context context, String wallpaperId) {


        return getPreferences(context).getInt(wallpaperId, 0);
    }


    ///End helpers


    public static String getThemeImagesCollection(Context context) {

        return isDevMode(context) ? DEV_THEME_IMAGES_COLLECTION : PROD_THEME_IMAGES_COLLECTION;
    }


    /**
     * Runs in two stages: fetchThemeDocument resolves the time and condition keys, then
     * queryImages looks for images matching theme, condition and time. An error in either stage
     * reaches the listener with a "theme query:" or "image query:" prefix, so the caller can tell
     * which stage failed.
     */
    public static void fetchThemeWallpaper(final Context context, final WeatherDataObject wdo, final String theme, final WidgetSize widgetSize, final GetWallpaperResultListener listener) {


        fetchThemeDocument(context, theme, wdo, new GetTimeKeyAndConditionKeyListener() {
            @Override
            public void onKeysResolved(String theme, String timeKey, String conditionKey, WeatherDataObject wdo) {

                String message = String.format(" DOC THEMES success %s %s %s", theme, timeKey, conditionKey);

                queryImages(context, theme, widgetSize, conditionKey, timeKey, wdo, new QueryImageTableListener() {
                    @Override
                    public void onSuccess(Integer diff, String wallpaperId, WDOImageMeta wdoImageMeta) {

                        listener.onSuccess(diff, wallpaperId, wdoImageMeta);
                    }

                    @Override
                    public void onError(String message) {

                        Log.e("WALLPAPER_DB_TAG", " QUERY IMAGES " + message);
                        listener.onError("image query:" + message);
                    }
                });
            }

            @Override
            public void onError(String message) {
                Log.e("WALLPAPER_DB_TAG", " DOC THEMES " + message);
                listener.onError("theme query:" + message);
            }
        });
    }

    /**
     * Resolves a shuffle selection to one concrete theme, records it as the selected theme, and
     * fetches a wallpaper for it; a non-shuffle theme passes through unchanged.
     */
    public static void pickShuffleTheme(final Context context, String theme, final WidgetSize widgetSize, final WeatherDataObject wdo, final GetWallpaperResultListener listener) {

        String pickedTheme = theme;

        if (theme.contains("-shuffle")) {

            Set<String> allThemes = AppPrefs.getShuffleThemes(context);

            // Drops the currently selected theme from the candidates, so a shuffle does not land
            // on the same theme twice in a row, unless it is the only one.
            if (allThemes.size() > 1 && allThemes.contains(AppPrefs.getString(context, PrefKeys.SELECTED_THEME, "none"))) {
                allThemes.remove(AppPrefs.getString(context, PrefKeys.SELECTED_THEME, "none"));
            }

            Integer themeCount = allThemes.size();

            Random r = new Random();
            // Picks a uniform index and walks the set to it. Set iteration order does not affect
            // the odds. An empty set picks nothing and keeps the given theme.
            int theChosenone = themeCount > 0 ? r.nextInt(themeCount) : -1;

            int counter = 0;

            for (String item : allThemes) {
                if (counter == theChosenone) {
                    pickedTheme = item;
                    break;
                }
                counter++;
            }

            // The picked id may be an alias; it is replaced by the theme it maps to before being
            // stored and fetched.
            if (AliasMap.aliases.containsKey(pickedTheme))
                pickedTheme = AliasMap.aliases.get(pickedTheme);
        }

        // Saved before fetching so the next shuffle can exclude this theme, even if the fetch
        // later fails.
        AppPrefs.putString(context, PrefKeys.SELECTED_THEME, pickedTheme);


        fetchThemeWallpaper(context, wdo, pickedTheme, widgetSize, listener);
    }


    ///Overrides related


    public static void queryOverrides(Context context, WeatherDataObject wdo, String date, List<String> appRegions, final GetOverrideResultListener listener) {

        // Copies kept for the failure messages built inside the callback.
        final String tmpDate = date;
        final List<String> tmpRegions = appRegions;

        // Server-only query: all three filters must match, and region may be any of the given
        // keys. The list must not be empty for whereIn, which getRegionKeys guarantees by always
        // adding "all".
        FirebaseFirestore.getInstance().collection(getOverridesCollection(context))
                .whereEqualTo("app_key", APP_KEY).whereEqualTo("date", date).whereIn("region", appRegions).get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                if (task.isSuccessful()) {
                    // A non-empty result still may not produce an override, since applyOverride
                    // reports onNoOverride for one that was already consumed.
                    if (!task.getResult().isEmpty()) {
                        applyOverride(context, task.getResult(), wdo, listener);
                        return;
                     }

                    String message = " no records for app:" + APP_KEY + " date:" + tmpDate + " region:" + tmpRegions.toString() + " found locally";
                    listener.onNoOverride(message);

                } else {

                    String message = " unable to query override from server";
                    // The generic text is replaced by the exception's message when one exists.
                    if (task.getException().getLocalizedMessage() != null)
                        message = " Exception:" + task.getException().getLocalizedMessage();
                    Utilities.log(context, "WALLPAPER_DB_TAG", message);
                    String noRecordsMessage = " no records for app:" + APP_KEY + " date:" + tmpDate + " region:" + tmpRegions.toString() + " found locally";
                    Utilities.log(context, "WALLPAPER_DB_TAG", noRecordsMessage);
                    ErrorLogger.logError(task.getException());
                    listener.onError(message);
                }
            }
        });
    }



    public static String getOverridesCollection(Context context) {

        return isDevMode(context) ? DEV_OVERRIDE_IMAGES_COLLECTION : PROD_OVERRIDE_IMAGES_COLLECTION;
    }

    /**
     * Builds the region keys an override may target. Every locale gets "all"; Locale.US gives
     * [all, us, na], CANADA or CANADA_FRENCH gives [all, ca, na], UK gives [all, uk, eu], and any
     * other locale, including a plain language locale such as "en" with no country, gives only
     * [all] because equals compares the country too.
     */
    public static List<String> getRegionKeys(Locale locale) {

        List<String> regions = new ArrayList<>();
        regions.add("all");

        if (locale.equals(Locale.CANADA) || locale.equals(Locale.CANADA_FRENCH)) {
            regions.add("ca");
            regions.add("na");
        }
        if (locale.equals(Locale.US)) {
            regions.add("us");
            regions.add("na");
        }
        if (locale.equals(Locale.UK)) {
            regions.add("uk");
            regions.add("eu");
        }

        return regions;
    }


    /// END overrides

    public static void fetchWallpaperImage(final Context context, String theme, final WidgetSize widgetSize, final WeatherDataObject wdo, final GetWallpaperResultListener listener) {

        // Re-fetches the wallpaper already stored on the WeatherDataObject instead of choosing a
        // new one.
        String collection = getThemeImagesCollection(context);
        String newTheme = theme;

        // An active override lives in the overrides collection, so the lookup switches both the
        // collection and the theme label.
        if (wdo.mIsWallpaperOverride) {
            newTheme = "overrides";
            collection = getOverridesCollection(context);
        } else if (theme.contains("-shuffle")) {
            // keep the theme last picked by the shuffle, or fall back to the default one
            if (wdo.getWallpaperTheme() != null && !wdo.getWallpaperTheme().isEmpty()) {
                newTheme = wdo.getWallpaperTheme();
            } else {
                newTheme = "kitty-original";
            }
        }

        final String finalTheme = newTheme;
        // If the stored document cannot be read, this listener records an analytics event with the
        // caller's theme and then runs a full theme fetch, so the widget still gets an image.
        GetImageResultListener resList = new GetImageResultListener() {

            @Override
            public void onSuccess(Integer diff, String wallpaperId, WDOImageMeta wdoImageMeta) {

                listener.onSuccess(diff, wallpaperId, wdoImageMeta);
            }

            @Override
            public void onError(String message) {

                Log.e("WALLPAPER_DB_TAG", " DOC IMAGE " + message);

                Bundle bundle = new Bundle();
                bundle.putString("theme", theme);
                bundle.putString("error_description", message);

                FirebaseAnalytics.getInstance(context).logEvent("dc_image_ref_error", bundle);

                // Uses finalTheme, so a shuffle falls back to the concrete theme chosen earlier
                // and not to the shuffle name.
                fetchThemeWallpaper(context, wdo, finalTheme, widgetSize, listener);
            }
        };
        fetchWallpaperDocument(context, collection, finalTheme, widgetSize, wdo, resList);
    }


    /**
     * Today's override key, for example month, day and four-digit year joined by hyphens, each day
     * and month zero-padded.
     */
    public static String getTodayDateKey() {

        String dateKey = "";

        // Formatted in the default time zone with US digits. It must match the "date" field stored
        // on override documents.
        String DATE_FORMAT = "MM-dd-yyyy";

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(DATE_FORMAT, Locale.US);

        dateKey = sdf.format(new Date());

        return dateKey;
    }

    /**
     * Initialization is not synchronized, and after the first call the stored instance is returned
     * regardless of the Context passed.
     */
    public static SharedPreferences getPreferences(Context context) {

        if (preferences == null)
            preferences = context.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * Lists the themes this app may show, for the theme picker. The server query keeps documents
     * whose apps array contains "kitty" and whose enabled_android is true, skips two locked themes
     * unless they are unlocked, builds a ThemeInfo with a storage reference to each icon, and
     * returns the list in ThemeInfo's natural order.
     */
    public static void loadThemes(final Context context, final ThemesListener listener) {


        final CollectionReference themes = FirebaseFirestore.getInstance().collection(getThemesCollection(context));

        final List<ThemeInfo> selectableThemes = new ArrayList<>();


        themes.whereArrayContains("apps", "kitty").whereEqualTo("enabled_android", true).get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {


                    if (!task.getResult().isEmpty()) {


                        for (DocumentSnapshot doc : task.getResult().getDocuments()) {


                            String themeId = doc.getId();

                            // these two themes are only listed once unlocked
                            if ((!themeId.equalsIgnoreCase("boo-original") && !themeId.equalsIgnoreCase("grumpy-original"))
                                    || AppPrefs.getUnlockedThemes(context).contains(themeId)) {


                                ThemeInfo themeInfo = new ThemeInfo();
                                // These casts assume each field is stored with the matching
                                // Firestore type, Boolean for flags and Long for integers.
                                themeInfo.setEnabledAndroid((Boolean) doc.get("enabled_android"));
                                themeInfo.setFreeAndroid((Boolean) doc.get("free_android"));
                                themeInfo.setPriority((Long) doc.get("priority"));
                                themeInfo.setLastModified(doc.getDate("last_modified"));

                                // Icons come from the same region or dev bucket as the wallpapers.
                                FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(getBucketUrl(context));
                                StorageReference storageRef = firebaseStorage.getReferenceFromUrl(getBucketUrl(context)).child(GCS_KEY_FOLDER).child(GCS_KEY_VERSION).child(doc.getId()).child("icon.png");


                                themeInfo.setId(doc.getId());


                                // use the title in the device language, otherwise fall back on en
                                HashMap<String, String> localizedTitle = (HashMap<String, String>) doc.get("title");
                                // Only the language code is compared, so "de_AT" and "de_DE" both
                                // look up the "de" title.
                                String locale = Locale.getDefault().getLanguage();
                                if (localizedTitle.containsKey(locale))
                                    themeInfo.setTitle(localizedTitle.get(locale));
                                else
                                    themeInfo.setTitle(localizedTitle.get("en"));

                                themeInfo.setIconReference(storageRef);

                                Log.e("AN-154", "" + themeInfo.getId());

                                selectableThemes.add(themeInfo);
                            }
                        }


                        // Sorting happens after every document is processed, just before the
                        // single onSuccess call.
                        Collections.sort(selectableThemes);
                        listener.onSuccess(selectableThemes);

                    } else {

                        // An empty result is reported as an error, not as an empty list.
                        ErrorLogger.logError(new Exception("WallpaperDB.getThemes returned 0 themes"));
                        listener.onError("no themes returned by query");
                    }

                } else {

                    Utilities.log(context, "WALLPAPER_DB_TAG", "WallpaperDB.getTheme failed " + task.getException().getLocalizedMessage());
                    ErrorLogger.logError(task.getException());
                    listener.onError(task.getException().getLocalizedMessage());
                }
            }
        });
    }

    public static String getThemesCollection(Context context) {

        return isDevMode(context) ? DEV_THEMES_COLLECTION : PROD_THEMES_COLLECTION;
    }

    /**
     * Cache-first read of the theme document. A failed cache read or a missing cached document
     * triggers a server read, and the keys are resolved from whichever copy is found; a missing
     * server document or a failed server read ends in onError.
     */
    public static void fetchThemeDocument(final Context context, final String theme, final WeatherDataObject wdo, final GetTimeKeyAndConditionKeyListener listener) {

        final DocumentReference docRef = FirebaseFirestore.getInstance().collection(getThemesCollection(context)).document(theme);

        docRef.get(Source.CACHE).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                if (task.isSuccessful() && task.getResult().exists()) {
                    resolveTimeAndConditionKeys(context, task.getResult(), theme, wdo, listener);

                } else {
                    Log.e("WALLPAPER_DB_TAG", " DOC THEMES try retrieve themes snapshot from server");
                    docRef.get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            if (task.isSuccessful()) {
                                if (task.getResult().exists()) {

                                    resolveTimeAndConditionKeys(context, task.getResult(), theme, wdo, listener);

                                } else {

                                    String message = " no records for " + theme + " theme found on server";
                                    Utilities.log(context, "WALLPAPER_DB_TAG", message);
                                    ErrorLogger.logError(new Exception("no records found for theme on server"));
                                    listener.onError(message);
                                }
                            } else {
                                String message = " unable to query theme " + theme + " from server";
                                if (task.getException().getLocalizedMessage() != null)
                                    message = "Exception:" + task.getException().getLocalizedMessage();
                                Utilities.log(context, "WALLPAPER_DB_TAG", message);
                                ErrorLogger.logError(task.getException());
                                listener.onError(message);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Entry point for choosing a widget wallpaper. At wallpaper time with a network, today's
     * override for the device's regions is tried first, and both "no override" and an override
     * error fall back to pickShuffleTheme. Without a network the override step is skipped, since
     * it reads only from the server. Outside wallpaper time the current image is simply re-read.
     */
    public static void getWallpaper(final Context context, Boolean isNetworkAvailable, Boolean isWallpaperTime, final String theme, final WidgetSize widgetSize, final WeatherDataObject wdo, final GetWallpaperResultListener listener) {


        if (isWallpaperTime) {

            if (isNetworkAvailable) {

                queryOverrides(context, wdo, getTodayDateKey(), getRegionKeys(Locale.getDefault()), new GetOverrideResultListener() {
                    @Override
                    public void onSuccess(Integer diff, String wallpaperId, WDOImageMeta wdoImageMeta) {

                        listener.onSuccess(diff, wallpaperId, wdoImageMeta);
                    }

                    @Override
                    public void onNoOverride(String message) {
                        pickShuffleTheme(context, theme, widgetSize, wdo, listener);
                    }

                    @Override
                    public void onError(String message) {
                        Log.e("WALLPAPER_DB_TAG", " QUERY OVERRIDE -  " + message);
                        pickShuffleTheme(context, theme, widgetSize, wdo, listener);
                    }
                });
            } else {
                pickShuffleTheme(context, theme, widgetSize, wdo, listener);
            }

        } else {

            fetchWallpaperImage(context, theme, widgetSize, wdo, listener);
        }
    }

    /**
     * Turns a fetched image document into image metadata without choosing a new image. diff is
     * always 0 here, and the theme and override flag come from the caller and the
     * WeatherDataObject, not from the document.
     */
    public static void applyWallpaperDocument(Context context, DocumentSnapshot result, String theme, WidgetSize widgetSize, WeatherDataObject wdo, GetImageResultListener listener) {


        boolean fromCache = result.getMetadata().isFromCache();

        // A document with no fields is rejected before any field is read.
        if (result.getData().isEmpty()) {
            listener.onError(wdo.getWallpaperId() + " empty snapshot returned");
            return;
        }

        String filename = result.getString("filename");
        int filenameInsertIndex = filename.indexOf(".");
        // Inserts "_wgt1" before the first dot: "3_rain.jpg" becomes "3_rain_wgt1.jpg", and
        // "a.b.jpg" becomes "a_wgt1.b.jpg".
        String small_filename = filename.substring(0, filenameInsertIndex) + "_wgt1" + filename.substring(filenameInsertIndex);
        Integer diff = 0;
        // A color value of "g" selects text color 140; any other value selects 255.
        int textColor = result.getString("color").equals("g") ? 140 : 255;
        Boolean isOverride = Boolean.FALSE;
        if (wdo.mIsWallpaperOverride)
            isOverride = Boolean.TRUE;

        // The metadata object is reused when present, so every field is overwritten to avoid stale
        // values.
        if (wdo.currentImageMetaData == null)
            wdo.currentImageMetaData = new WDOImageMeta();
        wdo.currentImageMetaData.setBucketURL(getBucketUrl(context));
        wdo.currentImageMetaData.setFolder(GCS_KEY_FOLDER);
        wdo.currentImageMetaData.setVersion(GCS_KEY_VERSION);
        wdo.currentImageMetaData.setTheme(theme);
        wdo.currentImageMetaData.setFilename(filename);
        wdo.currentImageMetaData.setSmallFilename(small_filename);
        wdo.currentImageMetaData.setColor(textColor);
        wdo.currentImageMetaData.setOverride(isOverride);
        listener.onSuccess(diff, result.getId(), wdo.currentImageMetaData);
    }

    /**
     * Picks the least-shown image from the query result and records it on the WeatherDataObject.
     * The returned diff says how far the chosen image's shown count lags behind the most-shown
     * image, and is never below 1.
     */
    private static void selectBestImage(Context context, QuerySnapshot result, WeatherDataObject wdo, String theme, WidgetSize widgetSize, QueryImageTableListener listener) {


        boolean fromCache = result.getMetadata().isFromCache();

        List<HashMap<String, Object>> imagesArray = new ArrayList<>();

        for (DocumentSnapshot image : result.getDocuments()) {
            HashMap<String, Object> imageMap = new HashMap<>();
            imageMap.put("id", image.getId());
            imageMap.put("theme_key", image.getString("theme_key"));
            imageMap.put("filename", image.getString("filename"));
            imageMap.put("priority", image.getLong("priority"));
            imageMap.put("color", image.getString("color"));
            imageMap.put("format", image.getString("format"));
            imageMap.put("loop_interval", image.getLong("loop_interval"));
            // The count comes from local preferences, not from the document, so the rotation is
            // per device.
            imageMap.put("count", getShownCount(context, image.getId()));

            imagesArray.add(imageMap);
        }

        // Ascending order by shown count, then by priority, then by the numeric filename prefix in
        // descending order. For example, counts 1 and 1 with priorities 2 and 2 and filenames
        // "3_a.jpg" and "7_b.jpg" put the "7_" image first.
        Collections.sort(imagesArray, new Comparator<HashMap<String, Object>>() {
            @Override
            public int compare(HashMap<String, Object> hashMap1, HashMap<String, Object> hashMap2) {

                Integer shownCount1 = (Integer) hashMap1.get("count");
                Integer shownCount2 = (Integer) hashMap2.get("count");

                Long priority1 = (Long) hashMap1.get("priority");
                Long priority2 = (Long) hashMap2.get("priority");

                String filename1 = (String) hashMap1.get("filename");
                String filename2 = (String) hashMap2.get("filename");

                Integer imageIndex1 = 0;
                Integer imageIndex2 = 0;

                // If parsing throws, the index not yet set stays 0 and the error is only logged,
                // so the sort continues.
                try {
                    imageIndex1 = Integer.parseInt(filename1.split("_")[0]);
                    imageIndex2 = Integer.parseInt(filename2.split("_")[0]);
                } catch (Exception e) {

                    ErrorLogger.logError(e);
                }


                return ComparisonChain.start()
                        .compare(shownCount1, shownCount2)
                        .compare(priority1, priority2)
                        .compare(imageIndex2, imageIndex1) // reversed
                        .result();
            }
        });

        HashMap<String, Object> selectedImage = imagesArray.get(0);
        String wallpaperId = (String) selectedImage.get("id");
        String wallpaperTheme = (String) selectedImage.get("theme_key");
        String filename = (String) selectedImage.get("filename");
        int filenameInsertIndex = filename.indexOf(".");
        String small_filename = filename.substring(0, filenameInsertIndex) + "_wgt1" + filename.substring(filenameInsertIndex);
        Integer shownCount = 1;
        Integer currentShownCount = getShownCount(context, wallpaperId);

        // The diff is the largest gap between any image's count and the selected one's. Selected
        // count 2 and others 2, 5 and 3 give gaps 0, 3 and 1, so the diff is 3; equal counts leave
        // it at the starting 1.
        for (int i = 0; i < imagesArray.size(); i++) {
            HashMap<String, Object> currentImage = imagesArray.get(i);
            String currentImageId = (String) currentImage.get("id");
            Integer tmpCount = getShownCount(context, currentImageId);
            Integer tmpDiff = tmpCount - currentShownCount;
            if (tmpDiff > shownCount) {
                shownCount = tmpDiff;
            }
        }

        String tmp = (String) selectedImage.get("color");
        int textColor = tmp.equals("g") ? 140 : 255;

        // Choosing a theme image clears any override state and replaces the stored wallpaper id
        // and theme, which fetchWallpaperImage reads later.
        wdo.setIsWallpaperOverride(false);
        wdo.setWallpaperId(wallpaperId);
        wdo.setWallpaperTheme(theme);
        if (wdo.currentImageMetaData == null)
            wdo.currentImageMetaData = new WDOImageMeta();
        wdo.currentImageMetaData.setBucketURL(getBucketUrl(context));
        wdo.currentImageMetaData.setFolder(GCS_KEY_FOLDER);
        wdo.currentImageMetaData.setVersion(GCS_KEY_VERSION);
        wdo.currentImageMetaData.setTheme(theme);
        wdo.currentImageMetaData.setFilename(filename);
        wdo.currentImageMetaData.setSmallFilename(small_filename);
        wdo.currentImageMetaData.setColor(textColor);
        wdo.currentImageMetaData.setOverride(false);
        listener.onSuccess(shownCount, wallpaperId, wdo.currentImageMetaData);
    }


    /**
     * Applies the first document of the override query. Consumption is tracked by filename, so
     * once an override has been applied the same file returns onNoOverride on every later call,
     * and the caller falls back to a theme wallpaper.
     */
    public static void applyOverride(Context context, QuerySnapshot result, WeatherDataObject wdo, GetOverrideResultListener listener) {


        boolean fromCache = result.getMetadata().isFromCache();

        DocumentSnapshot selectedImage = result.getDocuments().get(0);
        String filename = selectedImage.getString("filename");
        String wallpaperId = selectedImage.getId();
        int filenameInsertIndex = filename.indexOf(".");
        String small_filename = filename.substring(0, filenameInsertIndex) + "_wgt1" + filename.substring(filenameInsertIndex);
        String tmp = selectedImage.getString("color");
        int textColor = tmp.equals("g") ? 140 : 255;
        Set<String> usedOverrides = AppPrefs.getConsumedOverrides(context);
        if (usedOverrides.contains(filename)) {
            listener.onNoOverride("Override already consumed");
            return;
        }


        // The override is marked consumed before the listener runs; a failure after this point
        // still counts as used.
        wdo.setIsWallpaperOverride(true);
        wdo.setWallpaperId(wallpaperId);
        AppPrefs.markOverrideConsumed(context, filename);
        if (wdo.currentImageMetaData == null)
            wdo.currentImageMetaData = new WDOImageMeta();
        wdo.currentImageMetaData.setBucketURL(getBucketUrl(context));
        wdo.currentImageMetaData.setFolder(GCS_KEY_FOLDER);
        wdo.currentImageMetaData.setVersion(GCS_KEY_VERSION);
        wdo.currentImageMetaData.setTheme("overrides");
        wdo.currentImageMetaData.setFilename(filename);
        wdo.currentImageMetaData.setSmallFilename(small_filename);
        wdo.currentImageMetaData.setColor(textColor);
        wdo.currentImageMetaData.setOverride(true);
        // Overrides always report a diff of 0.
        listener.onSuccess(0, wallpaperId, wdo.currentImageMetaData);
    }

    /**
     * Chooses the time key and condition key for a theme from the weather data. If the theme
     * offers exactly one time key, that key replaces the computed day part. "day" selects the day
     * condition list and any other time key the night list. The first keyword from
     * getConditionKeywords found in that list wins: keywords [rain, cloudy] against available
     * [cloudy, clear] give "cloudy".
     */
    private static void resolveConditionKey(final Context context, DocumentSnapshot result, String theme, WeatherDataObject wdo, final GetTimeKeyAndConditionKeyListener listener) {


        boolean fromCache = result.getMetadata().isFromCache();

        List<String> conditionKeywords = WeatherAPIHelper.getConditionKeywords(context, wdo);
        String timeKey = WeatherAPIHelper.getDayPart(wdo);
        String conditionKey = null;
        List<String> availableKeywordsTime = (ArrayList<String>) (result.getData().get("available_time_keys"));
        if (availableKeywordsTime.size() == 1)
            timeKey = availableKeywordsTime.get(0);

        List<String> availableKeywordsCondition;

        if (timeKey.equals("day")) {
            availableKeywordsCondition = (ArrayList<String>) (result.getData().get("available_day_keys"));
        } else {
            availableKeywordsCondition = (ArrayList<String>) (result.getData().get("available_night_keys"));
        }

        for (String keyword : conditionKeywords) {
            if (availableKeywordsCondition.contains(keyword)) {
                conditionKey = keyword;
                break;
            }
        }

        // When no keyword matches, the miss is logged and the listener still receives the keys,
        // with a null condition key.
        if (conditionKey == null) {

            String message = String.format("null condition key for theme:%s timeKey:%s", theme, timeKey);
            ErrorLogger.logError(new Exception(message));
        }


        listener.onKeysResolved(theme, timeKey, conditionKey, wdo);
    }

    /**
     * Adds to the stored count with a read followed by an asynchronous apply; the new value is
     * visible to getShownCount in this process straight away.
     */
    public static void incrementShownCount(Context context, String wallpaperId, Integer incrementBy) {

        //get current count
        Integer shownCount = getPreferences(context).getInt(wallpaperId, 0);
        shownCount += incrementBy;
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(wallpaperId, shownCount);
        editor.apply();
    }

    public static boolean isDevMode(Context context) {

        // Defaults to production when the flag has never been set.
        return AppPrefs.getAppPreferences(context).getBoolean(PrefKeys.DEV_MODE_KEY, false);
    }

    /**
     * Builds the image query for one theme, condition and time, and runs it against the local
     * cache first; the cache result and the query are handed to QueryCacheCallback.
     */
    public static void queryImages(Context context, final String theme, final WidgetSize widgetSize, String conditionKey, String timeKey, final WeatherDataObject wdo, final QueryImageTableListener listener) {


        final CollectionReference imagesRef = FirebaseFirestore.getInstance().collection(getThemeImagesCollection(context));

        final Query query = imagesRef
                .whereEqualTo("theme_key", theme)
                .whereEqualTo("condition_key", conditionKey)
                .whereEqualTo("time_key", timeKey);

        query.get(Source.CACHE).addOnCompleteListener(new WallpaperDB.QueryCacheCallback(context, wdo, theme, widgetSize, listener, query));
    }


    /**
     * Delivers the resolved keys and the same theme and WeatherDataObject passed in; the condition
     * key may be null.
     */
    public interface GetTimeKeyAndConditionKeyListener {
        void onKeysResolved(String theme, String timekey, String conditionKey, WeatherDataObject wdo);

        void onError(String message);
    }


    /**
     * Receives the image chosen by selectBestImage, with its shown-count diff and metadata.
     */
    public interface QueryImageTableListener {

        void onSuccess(Integer diff, String wallpaperId, WDOImageMeta wdoImageMeta);

        void onError(String message);
    }


    /**
     * Three outcomes of the override lookup: an override applied, none usable, or a failed query.
     * Both of the last two make getWallpaper fall back to a theme.
     */
    public interface GetOverrideResultListener {

        void onSuccess(Integer diff, String wallpaperId, WDOImageMeta wdoImageMeta);

        void onNoOverride(String message);

        void onError(String message);
    }

    /**
     * Result of loading a single stored image document.
     */
    public interface GetImageResultListener {

        void onSuccess(Integer diff, String wallpaperId, WDOImageMeta wdoImageMeta);

        void onError(String message);
    }


    /**
     * Final result handed to callers of getWallpaper and the fetch methods, with diff, wallpaper
     * id and metadata.
     */
    public interface GetWallpaperResultListener {

        void onSuccess(Integer diff, String wallpaperId, WDOImageMeta wdoImageMeta);

        void onError(String message);
    }

    /**
     * Widget size carried through the fetch chain to the callbacks; no method in this class
     * branches on it.
     */
    public enum WidgetSize {

        WIDGET_SMALL, STANDARD,
    }
}
