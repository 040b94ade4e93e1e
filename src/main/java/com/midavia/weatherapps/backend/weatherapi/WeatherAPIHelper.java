/*
 * Turns a saved location slot into fresh weather data and related display values. refreshWeather2
 * reads the cached object for a slot index and checks location permissions and device location. It
 * may get a GPS fix and a reverse-geocoded city, then either returns the cached object or calls
 * fetchWeatherAt. fetchWeatherAt settles a time zone, using a Google Maps time zone lookup when
 * none is known, and getWeather2 asks the preferred provider client, retrying once on the other
 * provider if that fails. A successful result replaces the slot in the shared WeatherDataStore
 * list before the listener hears of it, and the remaining static helpers map condition codes, moon
 * phases, wind degrees and timestamps to keywords, resources and strings.
 */
package com.midavia.weatherapps.backend.weatherapi;

import common.AppPrefs;
import common.RequestQueueHolder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.midavia.weatherapps.GPSTracker;
import com.midavia.weatherapps.AssetReader;
import com.midavia.weatherapps.R;
import com.midavia.weatherapps.backend.weatherapi.model.WeatherDataObject;
import com.midavia.weatherapps.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import data.WeatherDataStore;
import data.WeatherKitIcons;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and static state, so callers use it without an instance.
 */
public abstract class WeatherAPIHelper
{
    /**
     * Parsed contents of WallpaperOverrideInfo.json, loaded lazily by loadOverrideInfo and then
     * shared by later calls; it stays null while the asset fails to parse, so each call tries the
     * load again.
     */
    private static JSONObject overrideInfo;

    /**
     * Receives the outcome of a refresh. In this class the third argument of onSuccess is true
     * when the object came from a provider fetch and false when the cached object was returned
     * unchanged. onFailure is used for a geocode that asks for a retry and for a provider failure
     * after the fallback attempt.
     */
    public interface RefreshWeatherResultListener
    {
        public void onSuccess(Integer tIndex, WeatherDataObject weather, Boolean userLastDeviceLocation, Boolean weatherManuallyUpdated);
        public void onFailure(Exception e);
    }

    /**
     * Selects the provider client; AppPrefs supplies the preferred one, and fetchByProvider maps
     * each value to the other client for the retry.
     */
    public enum ProviderType
    {
        FORECA,
        WEATHER_KIT
    }

    /**
     * Chooses the "large" or "small" segment of the icon key built in getWeatherKitIconRes.
     */
    public enum IconSize
    {
        LARGE,
        SMALL
    }

    /**
     * Callback given to ForecaClient and WeatherKitClient. Its type parameter is named
     * WeatherDataObject and so hides the model class inside the interface; the factories below
     * implement it as a raw type, which is why their onSuccess takes Object and casts back to the
     * model.
     */
    public interface WeatherFetchCallback<WeatherDataObject>
    {
        void onSuccess(WeatherDataObject object);
        void onFailure(Exception e);
    }

    /**
     * Result of requestTimeZone: onTimeZone receives the timeZoneId from the response, and onError
     * covers a network error or a response whose timeZoneId cannot be read.
     */
    public interface GetTimeZoneCallback
    {
        void onTimeZone(String timeZone);
        void onError();
    }

    /* class helpers */

    static void fetchWithProvider(ProviderType providerType, Context context, String tag, Integer tIndex, WeatherDataObject weather, String widgetTag,  Boolean userWeatherManuallyUpdated, RefreshWeatherResultListener listener)
    {
        // Entry point used by the fallback callback to start the second provider attempt; it hands
        // fetchByProvider the provider that just failed.
        fetchByProvider(providerType, context, tag, tIndex, weather, widgetTag, userWeatherManuallyUpdated, listener);
    }

    static void requestWeather(Context context,  WeatherDataObject weather, double latitude, double longitude, String timeZone, String country, String widgetTag, String tag, Integer tIndex, boolean userLastDeviceLocation, boolean userWeatherManuallyUpdated, RefreshWeatherResultListener listener)
    {
        // Forwards to getWeather2; fetchWeatherAt calls it from inside the time zone callbacks,
        // and the userLastDeviceLocation argument is passed straight through.
        getWeather2(context, weather, latitude, longitude, timeZone, country, widgetTag, tag, tIndex, userLastDeviceLocation, userWeatherManuallyUpdated, listener);
    }

    static void retryWeather(Context context, String tag, Integer tIndex, WeatherDataObject weather, boolean userWeatherManuallyUpdated, RefreshWeatherResultListener listener)
    {
        // Makes no network request; it hands an already fetched result to storeWeatherResult,
        // which writes it into the cached list.
        storeWeatherResult(context, tag, tIndex, weather, userWeatherManuallyUpdated, listener);
    }

    /**
     * Classifies the value from getFeelLikeF as "hot", "cold" or "none" using thresholds from the
     * override JSON. The "Defaults" block for the current day part applies unless the location
     * lies inside a "Regional" entry's radius, in which case the first matching region, in the
     * order names() returns, replaces the defaults. A threshold missing from the chosen block
     * never matches, and a JSON lookup failure is logged and yields "none".
     */
    private static String getFeelsLikeCategory(WeatherDataObject weather, JSONObject overrideInfo)
    {
        try
        {
            JSONObject regional = overrideInfo.getJSONObject("Regional");
            JSONObject defaults = overrideInfo.getJSONObject("Defaults");
            Double feelsLike = weather.getFeelLikeF();
            double lat = weather.getLat();
            double lng = weather.getLng();
            String dayPart = weather.isNight() ? "night" : "day";
            JSONObject feelsLikeTempInfo = defaults.getJSONObject(dayPart);

            // Example: for a region with range 50 and a distance of 40,000 m, 40,000 / 1609 ≈ 24.9
            // is below 50, so radius becomes 50 and the loop stops with that region's thresholds;
            // at 100,000 m (≈ 62.2 miles) radius is 0 and the next region is tried.
            for(int i = 0; i < regional.names().length(); i++)
            {
                JSONObject region = regional.getJSONObject(regional.names().getString(i));

                double regionLat = region.getDouble("lat");
                double regionLng = region.getDouble("lon");
                double regionRange = region.getDouble("range");
                float[] results = new float[1];

                // distanceBetween writes the distance in metres into results[0]; the division by
                // 1609 below turns it into miles before comparing with the range.
                Location.distanceBetween(regionLat, regionLng, lat, lng, results);

                // range is given in miles
                double radius = ((results[0] / 1609.0) < regionRange) ? regionRange : 0;

                if(radius > 0)
                {
                    feelsLikeTempInfo = region.getJSONObject(dayPart);
                    break;
                }
            }

            if(feelsLike != null)
            {
                // "hot" is tested first, so a value meeting both thresholds counts as hot; both
                // comparisons include the threshold itself, so a value equal to "hot" is hot.
                if (feelsLikeTempInfo.has("hot") && feelsLike >= feelsLikeTempInfo.getDouble("hot"))
                {
                    return "hot";
                }
                else if (feelsLikeTempInfo.has("cold") && feelsLike <= feelsLikeTempInfo.getDouble("cold"))
                {
                    return "cold";
                }
                else
                {
                    return "none";
                }
            }

            return "none";
        }
        catch(JSONException e)
        {
            common.ErrorLogger.logException(e); // Just log it and fail safely
        }

        return "none";
    }

    /* utility methods */

    private static WeatherFetchCallback createFallbackCallback(
            final Context context,
            final Integer tIndex,
            final ProviderType usedApi,
            final RefreshWeatherResultListener listener,
            final String tag,
            final Boolean userWeatherManuallyUpdated,
            final WeatherDataObject weather,
            final String widgetTag)
    {
        // Callback for the first provider attempt. On success the result is stored in the cache
        // and reported with userLastDeviceLocation true. On failure the error is logged and a
        // second attempt starts on the other provider, whose callback comes from
        // createFailureCallback and does not retry again, so a refresh makes at most two provider
        // calls.
        return new WeatherFetchCallback()
        {
            @Override
            public void onSuccess(Object object)
            {
                handleSuccess((WeatherDataObject) object);
            }

            @Override
            public void onFailure(Exception e)
            {
                Utilities.log(context, tag, usedApi.name() + e.getLocalizedMessage());
                // the failed provider is passed on, fetchByProvider then uses the other one
                WeatherAPIHelper.fetchWithProvider(usedApi, context, tag, tIndex, weather, widgetTag, userWeatherManuallyUpdated, listener);
            }

            public void handleSuccess(WeatherDataObject resultWeather)
            {
                // Storing happens before the listener runs, so a listener reading WeatherDataStore
                // already sees the new object at tIndex.
                WeatherAPIHelper.retryWeather(context, tag, tIndex, resultWeather, userWeatherManuallyUpdated, listener);
                listener.onSuccess(tIndex, resultWeather, true, userWeatherManuallyUpdated);
            }
        };
    }

    private static WeatherFetchCallback createFailureCallback(
            final Context context,
            final Integer tIndex,
            final ProviderType usedApi,
            final RefreshWeatherResultListener listener,
            final String tag,
            final Boolean userWeatherManuallyUpdated,
            final WeatherDataObject weather,
            final String widgetTag)
    {
        // Callback for the second and final provider attempt: success is handled the same way as
        // in the first attempt, while failure is logged and passed to listener.onFailure with no
        // further retry.
        return new WeatherFetchCallback()
        {
            @Override
            public void onSuccess(Object object)
            {
                handleSuccess((WeatherDataObject) object);
            }

            @Override
            public void onFailure(Exception e)
            {
                Utilities.log(context, tag, usedApi.name() + e.getLocalizedMessage());
                listener.onFailure(e);
            }

            public void handleSuccess(WeatherDataObject resultWeather)
            {
                WeatherAPIHelper.retryWeather(context, tag, tIndex, resultWeather, userWeatherManuallyUpdated, listener);
                listener.onSuccess(tIndex, resultWeather, true, userWeatherManuallyUpdated);
            }
        };
    }

    /**
     * Runs the retry on the provider opposite usedApi: WEATHER_KIT leads to ForecaClient, and any
     * other value, FORECA included, leads to WeatherKitClient. The callback is labelled with the
     * provider actually called, so its log lines name that client.
     */
    private static void fetchByProvider(ProviderType usedApi,
                                 Context context,
                                 String tag,
                                 Integer tIndex,
                                 WeatherDataObject weather,
                                 String widgetTag,
                                 Boolean userWeatherManuallyUpdated,
                                 RefreshWeatherResultListener listener)
    {
        if (usedApi == ProviderType.WEATHER_KIT)
        {
            ForecaClient.fetchWeather(context, weather, widgetTag, createFailureCallback(
                    context,
                    tIndex,
                    ProviderType.FORECA,
                    listener,
                    tag,
                    userWeatherManuallyUpdated,
                    weather,
                    widgetTag));
        }
        else
        {
            WeatherKitClient.fetchWeather(context, weather, widgetTag, createFailureCallback(
                    context,
                    tIndex,
                    ProviderType.WEATHER_KIT,
                    listener,
                    tag,
                    userWeatherManuallyUpdated,
                    weather,
                    widgetTag));
        }
    }

    /**
     * Looks up a drawable in WeatherKitIcons.iconsByCondition by condition code and then by a key
     * such as "light_night_small" for a small night icon; the "light" part is fixed. If the code
     * or the key is absent, the miss is logged and reported and weather_unknown is returned, so
     * the result is never null.
     */
    public static Integer getWeatherKitIconRes(String conditionCode, IconSize size, boolean isNight, Context context)
    {
        String iconSize = (size == IconSize.LARGE) ? "large" : "small";
        String key = String.format(Locale.US, "%s_%s_%s", "light", (isNight) ? "night" : "day", iconSize);
        Map<String, Integer> icons = (Map<String, Integer>) WeatherKitIcons.iconsByCondition.get(conditionCode);
        Integer ret = (icons != null) ? icons.get(key) : null;

        if (icons == null || ret == null)
        {
            Utilities.log(context, "WeatherAPIHelperTag", " Weather Kit no icon found for condition code" + conditionCode);
            common.ErrorLogger.logException(new Exception("Weather Kit no icon found for condition code"));
            ret = R.drawable.weather_unknown;
        }

        return ret;
    }

    /**
     * Maps the condition code to an ordered list of keywords, and for plain sky conditions may put
     * "hot" or "cold" in front based on getFeelsLikeCategory. "partly" is always appended last, so
     * the list is never empty. For example "clear" with a hot feel gives ["hot", "clear",
     * "partly"], and a null code throws inside the try and leaves just ["partly"].
     */
    public static List getConditionKeywords(Context context, WeatherDataObject weather)
    {
        List mList = new ArrayList();
        String key = weather.getConditionCode();

        try
        {
            // Loaded before the branches so it is ready for the feels-like step; a null result
            // only skips that step.
            JSONObject overridesInfoJSON = loadOverrideInfo(context);

            if (key.equals("clear") || key.equals("mostlyclear"))
                mList.add("clear");
            else if(key.equals("blowingdust"))
                mList.add("partly");
            else if (key.equals("cloudy"))
                mList.add("over");
            else if (key.equals("foggy"))
            {
                mList.add("fog");
                mList.add("over");
            }
            else if (key.equals("haze"))
                mList.add("over");
            else if (key.equals("mostlycloudy"))
                mList.add("mostly");
            else if (key.equals("partlycloudy"))
                mList.add("partly");
            else if (key.equals("smoky"))
                mList.add("over");
            else if (key.equals("breezy"))
                mList.add("wind");
            else if (key.equals("windy"))
                mList.add("wind");
            else if (key.equals("rain") || key.equals("drizzle") || key.equals("sunshowers"))
                mList.add("rain");
            else if (key.equals("heavyrain"))
            {
                mList.add("heavyrain");
                mList.add("rain");
            }
            else if (key.equals("scatteredthunderstorms") || key.equals("thunderstorms") || key.equals("isolatedthunderstorms"))
            {
                mList.add("thunder");
                mList.add("rain");
            }
            else if (key.equals("strongstorms"))
            {
                mList.add("heavyrain");
                mList.add("thunder");
                mList.add("rain");
            }
            else if (key.equals("frigid"))
                mList.add("cold");
            else if (key.equals("hail"))
            {
                mList.add("hail");
                mList.add("rain");
            }
            else if (key.equals("hot"))
                mList.add("hot");
            else if (key.equals("snow") || key.equals("flurries") || key.equals("sleet") || key.equals("sunflurries") || key.equals("wintrymix") || key.equals("blizzard") || key.equals("blowingsnow") || key.equals("freezingdrizzle") || key.equals("freezingrain") || key.equals("heavysnow"))
            {
                mList.add("snow");
            }
            else if(key.equals("hurricane") || key.equals("tropicalstorm"))
                mList.add("highwind");
            else if(key.equals("unknown"))
                mList.add("partly");
            else if(key.equals(""))
                mList.add("partly");
            else
            {
                // An unrecognised code is reported to Firebase Analytics under
                // dc_condition_key_error with the code as "result", and the list still gets
                // "partly" so a keyword exists.
                Bundle bundle = new Bundle();
                bundle.putString("result", key);

                // Obtain the FirebaseAnalytics instance.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.logEvent("dc_condition_key_error", bundle);
                mList.add("partly");
            }
            
            // The feels-like prefix only applies when the first keyword is one of these three sky
            // states; rain, snow, wind and the other conditions keep their own first keyword.
            List fullFeelLikePriority = new ArrayList<>(Arrays.asList(new String[] { "clear", "partly", "mostly" }));

            if(mList.size() > 0 && fullFeelLikePriority.contains(mList.get(0)) && overridesInfoJSON != null)
            {
                String feelsLikeCategory = getFeelsLikeCategory(weather, overridesInfoJSON);

                if(feelsLikeCategory.equals("hot") || feelsLikeCategory.equals("cold"))
                {
                    // Inserting at index 0 gives the temperature category priority while the sky
                    // keyword stays as the next choice.
                    mList.add(0, feelsLikeCategory);
                }
            }
        }
        catch(Exception e)
        {
            common.ErrorLogger.logException(e);
        }

        mList.add("partly");

        return mList;
    }

    /**
     * Maps a phase name, in the form getMoonPhase produces, to its drawable; an unrecognised name
     * falls back to the new-moon image. key must not be null because equals is called on it.
     */
    public static int getMoonPhaseIconRes(String key)
    {
        if (key.equals("new"))
            return R.drawable.moon_new;
        else if (key.equals("waxingCrescent"))
            return R.drawable.moon_waxing_crescent;
        else if (key.equals("firstQuarter"))
            return R.drawable.moon_first_quarter;
        else if (key.equals("waxingGibbous"))
            return R.drawable.moon_waxing_gibbous;
        else if (key.equals("full"))
            return R.drawable.moon_full;
        else if (key.equals("waningGibbous"))
            return R.drawable.moon_waining_gibbous;
        else if (key.equals("thirdQuarter"))
            return R.drawable.moon_third_quarter;
        else if (key.equals("waningCrescent"))
            return R.drawable.moon_waining_crescent;
        else
            return R.drawable.moon_new;
    }

    /**
     * String resource counterpart of getMoonPhaseIconRes, keyed by the same eight phase names; key
     * must not be null.
     */
    public static int getMoonPhaseStringRes(String key)
    {
        if (key.equals("new"))
            return R.string.moon_phase_new;
        else if (key.equals("waxingCrescent"))
            return R.string.moon_phase_waxingCrescent;
        else if (key.equals("firstQuarter"))
            return R.string.moon_phase_firstQuarter;
        else if (key.equals("waxingGibbous"))
            return R.string.moon_phase_waxingGibbous;
        else if (key.equals("full"))
            return R.string.moon_phase_full;
        else if (key.equals("waningGibbous"))
            return R.string.moon_phase_waningGibbous;
        else if (key.equals("thirdQuarter"))
            return R.string.moon_phase_thirdQuarter;
        else if (key.equals("waningCrescent"))
            return R.string.moon_phase_waningCrescent;
        else
            return 2131952119;
    }

    /**
     * Same day/night split that getFeelsLikeCategory uses to pick a threshold block.
     */
    public static String getDayPart(WeatherDataObject weather)
    {
        return weather.isNight() ? "night" : "day";
    }

    /**
     * Asks the Google Maps Time Zone API for the zone id at a coordinate and queues the request
     * through the shared Volley queue holder. The timestamp is the current time in whole seconds
     * formatted with %f, so it always carries a ".000000" suffix, and Locale.US keeps the decimal
     * separator a dot whatever the device locale is.
     */
    private static void requestTimeZone(Context context, final double latitude, final double longitude, final GetTimeZoneCallback callback)
    {
        // The long division happens before widening to double, so the fractional seconds are
        // already dropped.
        double tsLong = Calendar.getInstance().getTimeInMillis() / 1000;
        String API_TOKEN = "YOUR_GOOGLE_MAPS_API_KEY";
        String url = String.format(Locale.US, "https://maps.googleapis.com/maps/api/timezone/json?location=%f,%f&timestamp=%f&key=%s",
                latitude,
                longitude,
                tsLong,
                API_TOKEN);

        // GET request with a JSON response
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response ->
        {
            try
            {
                // A response without timeZoneId throws JSONException here and ends in onError, so
                // malformed and failed responses reach the caller the same way.
                callback.onTimeZone(response.getString("timeZoneId"));
            }
            catch(Exception e)
            {
                callback.onError();
            }

        }, error -> {
            callback.onError();
        });

        // The coordinate string goes with the request to addToRequestQueue; two lookups for the
        // same coordinates produce the same string.
        String key = String.format(Locale.US, "%f,%f", latitude, longitude);

        RequestQueueHolder.getInstance().addToRequestQueue(request, key, context);
    }

    /**
     * Returns the device locale as language_COUNTRY. Locale.toString is returned directly when it
     * already has that shape, such as "en_US". Otherwise language and country are rebuilt, so
     * "sr_RS_#Latn" becomes "sr_RS", while a locale without a two-letter country, such as plain
     * "fr", falls back to "en_US".
     */
    public static String getLocaleCode()
    {
        String loc = Locale.getDefault().toString();

        if(loc.matches("^[a-z]{2}_[A-Z]{2}$"))
            return loc;
        else
        {
            Locale defLocale = Locale.getDefault();
            String language = defLocale.getLanguage();
            String country = defLocale.getCountry();

            if(language.length() == 2 && country.length() == 2)
                return language.toLowerCase() + "_" + country.toUpperCase();
            else
                return "en_US";
        }
    }

    /**
     * Reads and parses the override asset once and keeps it in the static field. A JSONException
     * is logged and null is returned, and because the field stays null the next call tries again;
     * getConditionKeywords wraps the call in its own catch as well.
     */
    private static JSONObject loadOverrideInfo(Context context)
    {
        if (overrideInfo == null)
        {
            try
            {
                overrideInfo = new JSONObject(AssetReader.readAssetFile(context, "WallpaperOverrideInfo.json"));
            }
            catch (JSONException e)
            {
                common.ErrorLogger.logException(e);
            }
        }

        return overrideInfo;
    }

    /**
     * Builds a fresh request object and sends it to the preferred provider. Only the city, the
     * geocoding flag, the provider metadata and the wallpaper fields are copied from the cached
     * object, while coordinates, time zone and country come from the arguments; the cached object
     * itself is only read here.
     */
    private static void getWeather2(
            final Context context,
            final WeatherDataObject weather,
            final double latitude,
            final double longitude,
            final String timeZone,
            final String country,
            final String widgetTag,
            final String tag,
            final Integer tIndex,
            final boolean userLastDeviceLocation,
            final boolean userWeatherManuallyUpdated,
            final RefreshWeatherResultListener listener)
    {
        Utilities.log(context, tag, "WeatherAPIHelper-> getWeather()");

        String countryCode = country;

        // A missing country, the placeholder "--", or any value that is not two characters long is
        // replaced by the device locale's country, so "USA" becomes "US" on a US-locale device.
        if(country == null || country.equals("--") || country.length() != 2)
            countryCode = Locale.getDefault().getCountry();

        WeatherDataObject requestWeather = new WeatherDataObject();
        requestWeather.setCity(weather.getCity());
        requestWeather.setLat(latitude);
        requestWeather.setLng(longitude);
        requestWeather.setTimeZone(timeZone);
        requestWeather.setCountry(countryCode);
        requestWeather.setLastGeoCodingSuccess(weather.isLastGeoCodingSuccess());
        requestWeather.setAccuWeatherMetaData(weather.getAccuWeatherMetaData());

        requestWeather.setWallpaperId(weather.getWallpaperId());
        requestWeather.setIsWallpaperOverride(weather.getIsWallpaperOverride());
        // A null or empty wallpaper theme becomes an empty string, so the request object never
        // carries null for it.
        String theme = (weather.getWallpaperTheme() != null && !weather.getWallpaperTheme().isEmpty()) ? weather.getWallpaperTheme() : "";
        requestWeather.setWallpaperTheme(theme);

        requestWeather.getWallpaperId().isEmpty();

        ProviderType type = AppPrefs.getWeatherProvider(context);

        // The FORECA callback is built ahead of time and left null for other providers, while the
        // WEATHER_KIT branch builds its own inline, so each branch passes a callback labelled with
        // the provider it calls.
        WeatherFetchCallback fallbackCallback = (type == ProviderType.FORECA) ? WeatherAPIHelper.createFallbackCallback(
                context,
                tIndex,
                ProviderType.FORECA,
                listener,
                tag,
                userWeatherManuallyUpdated,
                requestWeather,
                widgetTag) : null;

        if (type == ProviderType.FORECA)
        {
            ForecaClient.fetchWeather(context, requestWeather, widgetTag, fallbackCallback);
        }
        else if (type == ProviderType.WEATHER_KIT)
        {
            WeatherKitClient.fetchWeather(context, requestWeather, widgetTag, WeatherAPIHelper.createFallbackCallback(
                    context,
                    tIndex,
                    ProviderType.WEATHER_KIT,
                    listener,
                    tag,
                    userWeatherManuallyUpdated,
                    requestWeather,
                    widgetTag));
        }
    }

    /**
     * Formats how long ago a millisecond timestamp was, using the localized unit strings and a
     * three-argument format resource that also receives contextTag. Example: an elapsed 5,400,000
     * ms falls in the hours band and shows 1, and 90,000 ms falls in the minutes band and also
     * shows 1.
     */
    public static String formatTimeAgo(Context context, long timestamp, String contextTag)
    {
        long elapsed = Calendar.getInstance().getTimeInMillis() - timestamp;
        long diff = elapsed;
        String stringPart = "";

        // The bands end at 60,000 ms for seconds, 60*60*1000 = 3,600,000 ms (one hour) for
        // minutes and 60*60*24*1000 = 86,400,000 ms (one day) for hours. Each band divides by its
        // own unit, so the printed number is truncated.
        if (diff < 60 * 1000) // seconds
        {
            diff = diff / 1000;
            stringPart = context.getString(R.string.value_seconds_ago);
        }
        else if (diff < 60 * 60 * 1000) // minutes
        {
            diff = diff / (60 * 1000);
            stringPart = context.getString(R.string.value_minutes_ago);
        }
        else if (diff < 60 * 60 * 24 * 1000) // hours
        {
            diff = diff / (60 * 60 * 1000);
            stringPart = context.getString(R.string.value_hours_ago);
        }
        else // days
        {
            diff = diff / (24 * 60 * 60 * 1000);
            stringPart = context.getString(R.string.value_days_ago);
        }

        // Runs after the bands and overrides their choice: anything under one second, including a
        // future timestamp with a negative elapsed value, is shown as 1 with the unit text
        // "second".
        if (elapsed < 1000) // just now
        {
            diff = 1;
            stringPart = "second";
        }

        // %d with Locale.US keeps the number in ASCII digits whatever the device locale is.
        String valueString = String.format(Locale.US, "%d", diff);
        return String.format( context.getString(R.string.format_time_ago), valueString, stringPart, contextTag);
    }

    /**
     * Puts a provider result into the shared cached list at tIndex, replacing the object that was
     * there, after stamping it with the current time in milliseconds as a string and flagging the
     * UI to reload. tIndex must be a valid index of that list, because List.set throws otherwise.
     */
    private static void storeWeatherResult(
            Context context,
            String tag,
            Integer tIndex,
            WeatherDataObject returnWeather,
            boolean userWeatherManuallyUpdated,
            RefreshWeatherResultListener listener)
    {
        // The data source is read only for the log line below.
        String apiSource = returnWeather.getDataSource();

        Utilities.log(context, tag, String.format(Locale.getDefault(), "WeatherAPIHelper->fetch and parse success  index:%s temp:%sF gps:%s,%s city:%s ts:%s api:%s",
                tIndex,
                returnWeather.getTemperature(WeatherDataObject.Units.US),
                returnWeather.getLat(),
                returnWeather.getLng(),
                returnWeather.getCity(),
                returnWeather.getLastRefeshed(),
                apiSource
        ));

        returnWeather.setReloadDataOnFragmentFlag(true); //enable reloading of UI

        // Set after the log, so the log prints the previous refresh stamp while the cache receives
        // the new one.
        returnWeather.setLastRefeshed(Long.toString(Calendar.getInstance().getTimeInMillis()));

        // The list returned here is changed in place by set and is not written back explicitly in
        // this method.
        List<WeatherDataObject> cachedWeatherObjects = WeatherDataStore.getInstance(context).getWeatherObjects();

        //replace this location weather object in list
        cachedWeatherObjects.set(tIndex, returnWeather);

        //check if we should save this as the gps last location

        if ((tIndex == 0) && userWeatherManuallyUpdated)
        {
            // Only the GPS branch of refreshWeather2 passes true for slot 0, after reverse
            // geocoding; these coordinates become the point that later fixes are measured against
            // to decide whether to geocode again. The float cast keeps about seven significant
            // digits.
            Float latitude = (float) returnWeather.getLat();
            Float longitude = (float) returnWeather.getLng();

            AppPrefs.setLastLatitude(context, latitude);
            AppPrefs.setLastLongitude(context, longitude);
        }
    }

    /**
     * Decides night by comparing now with sunrise and sunset, all in epoch milliseconds; the exact
     * sunrise and sunset instants count as day. When sunUknown is true, sunrise is moved no later
     * than 06:00 and sunset no earlier than 18:00 of the current date in timeZone, so day always
     * spans at least 06:00 to 18:00 there.
     */
    public static boolean isNightTime(long now, long sunriseEpoch, long sunsetEpoch, TimeZone timeZone, boolean sunUknown)
    {
        if (sunUknown)
        {
            Calendar cal = Calendar.getInstance(timeZone);
            cal.set(Calendar.HOUR_OF_DAY, 6);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            long dawn = cal.getTimeInMillis(); // dawn
            cal.set(Calendar.HOUR_OF_DAY, 18);
            long dusk = cal.getTimeInMillis(); // dusk

            // Example: a sunrise of 07:10 and a sunset of 17:30 become 06:00 and 18:00, so 17:45
            // still counts as day.
            sunriseEpoch = (sunriseEpoch > dawn) ? dawn : sunriseEpoch;
            sunsetEpoch = (sunsetEpoch < dusk) ? dusk : sunsetEpoch;

            return (now < sunriseEpoch || now > sunsetEpoch); // now before sunrise or now after sunset
        }
        else
        {
            return (now > sunsetEpoch || now < sunriseEpoch);
        }
    }

    /**
     * Converts a phase angle in whole degrees to a phase name. 0, 90, 180 and 270 map to the four
     * named phases only on exact equality, the open ranges between them map to the crescent and
     * gibbous names, and everything else, including values above 270 and negative values, maps to
     * "waningCrescent". For example 45 gives "waxingCrescent" and 300 gives "waningCrescent"; a
     * null argument throws when unboxed.
     */
    public static String getMoonPhase(Integer phaseDegrees)
    {
        String moonPhase = "new";

        if (phaseDegrees == 0)
            moonPhase = "new";
        else if (phaseDegrees > 0 && phaseDegrees < 90)
            moonPhase = "waxingCrescent";
        else if (phaseDegrees == 90)
            moonPhase = "firstQuarter";
        else if (phaseDegrees > 90 && phaseDegrees < 180)
            moonPhase = "waxingGibbous";
        else if (phaseDegrees == 180)
            moonPhase = "full";
        else if (phaseDegrees > 180 && phaseDegrees < 270)
            moonPhase = "waningGibbous";
        else if (phaseDegrees == 270)
            moonPhase = "thirdQuarter";
        else
            moonPhase = "waningCrescent";

        return moonPhase;
    }

    /**
     * Main refresh for slot tIndex of the cached list. A GPS fix may be used only with fine or
     * coarse location permission, with background permission too for widget refreshes on Android
     * 10 and later, and only while device location is on. Only slot 0 with
     * bUpdateLastKnownLocation set takes the GPS path. Every other case uses the cached
     * coordinates, fetches only when the data is stale or its observation location is darksky.net,
     * and otherwise returns the cached object.
     */
    public static void refreshWeather2(
            final Context context,
            final String tag,
            final Integer tIndex,
            Boolean bUpdateLastKnownLocation,
            GPSTracker gps,
            Boolean bFromWidget,
            final RefreshWeatherResultListener listener)
    {
        Utilities.log(context, tag, String.format(Locale.US, "WeatherAPIHelper->refreshWeather( tag:%s | tIndex:%d | userEnabledGPS:%b | fromWidget:%b)", tag, tIndex, bUpdateLastKnownLocation, bFromWidget));

        List<WeatherDataObject> cachedWeatherObjects = WeatherDataStore.getInstance(context).getWeatherObjects();

        final WeatherDataObject weather = cachedWeatherObjects.get(tIndex);
        // Becomes true when either permission is granted; the later checks can only turn it back
        // to false.
        Boolean gps_granted_access = false;

        boolean permissionGranted = (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED);

        if (permissionGranted)
        {
            gps_granted_access = true;
            Utilities.log(context, tag, "WeatherAPIHelper->has fine access permission");
        }

        permissionGranted = (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);
        if (permissionGranted)
        {
            gps_granted_access = true;
            Utilities.log(context, tag, "WeatherAPIHelper->has coarse access permission");
        }

        if (!gps_granted_access)
        {
            // When neither permission is held, a stored state other than "NOT_SET" is changed to
            // "NO", while "NOT_SET" is left alone.
            if (!AppPrefs.getLocationPermissionState(context).equals("NOT_SET"))
                AppPrefs.setLocationPermissionState(context, "NO");
        }

        //REQUIRED FOR ANDROID 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED
                && bFromWidget)
        {
            gps_granted_access = false;
            Utilities.log(context, tag, "WeatherAPIHelper->does not have background permission required for Android 10(29) or greater");
        }
        else
            Utilities.log(context, tag, "WeatherAPIHelper->has background permission");

        //check is GPS is enabled on device
        if (GPSTracker.getInstance(context).isLocationEnabled(context) == false)
        {
            gps_granted_access = false;
        }

        //check if this is the first location and we should use device GPS
        if (tIndex == 0 && bUpdateLastKnownLocation && gps_granted_access)
        {
            Utilities.log(context, tag, "WeatherAPIHelper->GPS Weather Request");

            //if we need to log timeouts request firebase trace
            String gpsTag = tag.equals("WIDGET_UTILS") ? "GPS_RETURN_WIDGET" : "GPS_RETURN";
            // The performance trace times the wait for a GPS fix and is stopped in
            // onLocationFound.
            final Trace myTrace = FirebasePerformance.getInstance().newTrace(gpsTag);
            myTrace.start();

            GPSTracker.getInstance(context).requestLocation(new GPSTracker.GpsListener()
            {
                @Override
                public void onLocationFound(Location location)
                {
                    Utilities.log(context, tag, "WeatherAPIHelper-> gps returned");
                    myTrace.stop();

                    Utilities.log(context, tag, "WeatherAPIHelper-> location sent to DB");

                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    try
                    {
                        common.ErrorLogger.setCustomKey("Lat_Lon", String.format("%f,%f", latitude, longitude));
                    }
                    catch(Exception e)
                    {
                        common.ErrorLogger.logException(e);
                    }

                    try
                    {
                        float[] distance = new float[1];
                        // Distance is measured from the coordinates saved by storeWeatherResult
                        // after the last GPS-based fetch. The 5 * 1000 threshold is 5 km, so a fix
                        // 3 km away counts as the same place and skips geocoding, a fix 6 km away
                        // triggers it, and exactly 5,000 m still counts as the same.
                        Location.distanceBetween(AppPrefs.getLastLatitude(context).floatValue(), AppPrefs.getLastLongitude(context).floatValue(), latitude, longitude, distance);

                        boolean locationSameAsLastGeoCoded = (distance[0] > 5 * 1000) ? false : true;

                        // Geocoding runs when the previous attempt failed or the device moved more
                        // than 5 km; otherwise the new fix is used only if the cached data needs
                        // refreshing.
                        if (!weather.isLastGeoCodingSuccess() || !locationSameAsLastGeoCoded)
                        {
                            Utilities.log(context, tag, "WeatherAPIHelper-> geo coding required");
                            //get the city name
                            Utilities.reverseGeocode(context, latitude, longitude, result ->
                            {
                                int mState = result.getState();
                                String cityName = result.getCityName();

                                // 1: success, 2-4: failed, 4 asks the user to retry
                                if (mState == 1)
                                {
                                    // On success the city is stored and the fetch runs with both
                                    // flags true, so the device time zone and country are used
                                    // and, once the fetch succeeds, these coordinates become the
                                    // new reference point.
                                    weather.setLastGeoCodingSuccess(true);
                                    logGeocodingResult(context, "success");
                                    Utilities.log(context, tag, "WeatherAPIHelper-> geo coding success");
                                    weather.setCity(cityName);
                                    //Attempt to get the weather
                                    fetchWeatherAt(context, tag, tIndex, weather, latitude, longitude, true, true, listener);
                                }
                                else if ((mState == 2)
                                        || (mState == 3)
                                        || (mState == 4))
                                {
                                    String formattedTag = (bFromWidget) ? " *from widget" : "";
                                    weather.setLastGeoCodingSuccess(false);
                                    // State 4 ends the refresh with onFailure so the caller can
                                    // offer a retry, while states 2 and 3 still fetch weather for
                                    // the fix with whatever city name the result carried.
                                    if(mState == 4)
                                    {
                                        logGeocodingResult(context, "fail - show refresh " + formattedTag);
                                        Utilities.log(context, tag, "WeatherAPIHelper-> show retry - geo coding failed " + formattedTag + ":" + result.getError().getLocalizedMessage());
                                        listener.onFailure(new Exception("geo coding failed"));
                                    }
                                    else
                                    {
                                        logGeocodingResult(context, "fail - used last location " + formattedTag);
                                        Utilities.log(context, tag, "WeatherAPIHelper-> show Unknown location - geo coding failed " + formattedTag + ":" + result.getError().getLocalizedMessage());
                                        weather.setCity(cityName);
                                        fetchWeatherAt(context, tag, tIndex, weather, latitude, longitude, true, true, listener);
                                    }

                                    common.ErrorLogger.logException(result.getError());
                                }

                                // Runs for every state, including ones outside 1 to 4, so the
                                // crash-log key holds the latest geocoding city.
                                common.ErrorLogger.setCustomKey("Location_0", cityName);
                            });
                        }
                        else if (weather.isWeatherDataStale(context) || weather.getObservationLocation().equals("darksky.net"))
                        {
                            // Within 5 km and already geocoded, the fresh coordinates and the
                            // device time zone are used, but userWeatherManuallyUpdated is false,
                            // so the saved reference point is not moved.
                            WeatherAPIHelper.fetchWeatherAt(context, tag, tIndex, weather, latitude, longitude, false, true, listener);
                        }
                        else
                        {
                            //Weather from cache and fresh
                            Utilities.log(context, tag, "WeatherAPIHelper-> data is fresh - return it 2");
                            listener.onSuccess(tIndex, weather, false, false);
                        }
                    }
                    catch (Exception ex)
                    {
                        common.ErrorLogger.logException(ex);
                        Utilities.log(context, tag, " WeatherAPIHelper-> exception - return weather with last coordinated");
                        Utilities.log(context, tag, " WeatherAPIHelper-> exception - " + ex.getLocalizedMessage());
                        //use the last stored location

                        if (weather.isWeatherDataStale(context) || weather.getObservationLocation().equals("darksky.net"))
                        {
                            // After any exception in the block above, a stale slot is refetched at
                            // its cached coordinates rather than at the new fix, with both flags
                            // false.
                            WeatherAPIHelper.fetchWeatherAt(context, tag, tIndex, weather, weather.getLat(), weather.getLng(), false, false, listener);
                        }
                        else
                        {
                            Utilities.log(context, tag, "WeatherAPIHelper-> data is fresh - return it 3");
                            listener.onSuccess(tIndex, weather, false, false);
                        }
                    }
                }

                @Override
                public void onTimeout()
                {
                    Utilities.log(context, tag, "WeatherAPIHelper->Standard Weather Request Due to GPS Timeout");

                    //a request failed try fallback
                    //grab the stored location provider and return that
                    if (weather.isWeatherDataStale(context) || weather.getObservationLocation().equals("darksky.net"))
                    {
                        // On timeout the stored coordinates of the slot are used, the same as the
                        // path without GPS.
                        double latitude = weather.getLat();
                        double longitude = weather.getLng();
                        WeatherAPIHelper.fetchWeatherAt(context, tag, tIndex, weather, latitude, longitude, false, false, listener);
                    }
                    else
                    {
                        listener.onSuccess(tIndex, weather, false, false);
                        Utilities.log(context, tag, "WeatherAPIHelper-> data is fresh - return it 1");
                    }
                }
            });
        }
        else
        {
            //check if we have a previous weather request and see if it is stale
            Utilities.log(context, tag,"WeatherAPIHelper->Standard Weather Request (NO GPS)");

            // Stale data is refetched at the slot's stored coordinates with both flags false, so
            // the stored time zone and country are used and the reference point stays as it is.
            if (weather.isWeatherDataStale(context) || weather.getObservationLocation().equals("darksky.net"))
            {
                double latitude = weather.getLat();
                double longitude = weather.getLng();
                WeatherAPIHelper.fetchWeatherAt(context, tag, tIndex, weather, latitude, longitude, false, false, listener);
            }
            else
            {
                //Weather from cache
                listener.onSuccess(tIndex, weather, false, false);
                Utilities.log(context, tag, "WeatherAPIHelper-> data is fresh - return it 1");
            }
        }
    }

    /**
     * Settles a time zone and a country for a coordinate and then requests weather. With
     * useDefaultLocalTimezone true both come from the device through TimeZone.getDefault and
     * Locale.getDefault; otherwise they come from the cached object. A null, empty or "--" zone
     * triggers a Google time zone lookup first; otherwise the request goes out directly.
     */
    public static void fetchWeatherAt(final Context context, final String tag, final Integer tIndex, final WeatherDataObject weather, final double latitude, final double longitude, final boolean userWeatherManuallyUpdated, boolean useDefaultLocalTimezone, final RefreshWeatherResultListener listener)
    {
        // Only the exact tag "_WIDGET_REFRESH" produces the "_WIDGET" suffix passed to the
        // provider clients; any other tag gives an empty string.
        String widgetTag = tag.equals("_WIDGET_REFRESH") ? "_WIDGET" : "";

        //Get the time zone from one of the weather objects
        //If we do not have a time zone -- do a call to get the timezone
        String timeZone = (useDefaultLocalTimezone) ? TimeZone.getDefault().getID() : weather.getTimeZone();
        final boolean needsTimeZone = (timeZone == null || timeZone.equals("--") ||  timeZone.isEmpty());

        String incomingCountry = useDefaultLocalTimezone ? Locale.getDefault().getCountry() : weather.getCountry();
        final String country = incomingCountry;

        if (needsTimeZone)
        {
            Utilities.log(context, tag, "WeatherAPIHelper-> fetch timezone");

            requestTimeZone(context, latitude, longitude, new GetTimeZoneCallback()
            {
                @Override
                public void onTimeZone(String timeZone)
                {
                    // The callback's parameter hides the outer timeZone, so this call uses the
                    // looked-up id.
                    WeatherAPIHelper.requestWeather(context, weather, latitude, longitude, timeZone, country, widgetTag, tag, tIndex, useDefaultLocalTimezone, userWeatherManuallyUpdated, listener);
                }

                @Override
                public void onError()
                {
                    // On lookup failure the request still goes ahead with the original null, empty
                    // or "--" zone, so a time zone error never blocks the weather fetch.
                    WeatherAPIHelper.requestWeather(context, weather, latitude, longitude, timeZone, country, widgetTag, tag, tIndex, useDefaultLocalTimezone, userWeatherManuallyUpdated, listener);
                }
            });
        }
        else
        {
            // request weather with location
            getWeather2(context, weather, latitude, longitude, timeZone, country, widgetTag, tag, tIndex, useDefaultLocalTimezone, userWeatherManuallyUpdated, listener);
        }
    }

    /**
     * Reports a geocoding outcome string to Firebase Analytics as the "result" parameter of a
     * city_geocoding event.
     */
    public static void logGeocodingResult(Context context, String result)
    {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        mFirebaseAnalytics.logEvent("city_geocoding", bundle);
    }

    /**
     * Splits the circle into 16 sectors of 22.5°, and the 11.25° offset centres each sector on its
     * compass point. Example: 100° gives (100 + 11.25) / 22.5 ≈ 4.94, truncated to 4, "E"; 350°
     * gives 16.06, which % 16 wraps to 0, "N". An input such as -40° gives index -1, which is
     * caught and returns an empty string.
     */
    public static String getCompassDirection(double  incomingDegrees)
    {
        try
        {
            String[] directions = new String[] { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
            return directions[ (int) ((incomingDegrees + 11.25) / 22.5) % 16 ];
        }
        catch (Exception e)
        {
            common.ErrorLogger.logException(e);
        }

        return "";
    }
}
