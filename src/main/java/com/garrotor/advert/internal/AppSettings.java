/*
 * Static helpers shared across the SDK: settings read from the app's manifest meta-data, device
 * and class checks, mapping of AdError kinds to AppNexus and Google codes, and the lookup order
 * for the partner keyword used by mediation adapters.
 */
package com.garrotor.advert.internal;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.appnexus.opensdk.ResultCode;
import com.google.android.gms.ads.AdRequest;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VerveExtras;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings (the app's manifest meta-data) and the rules the mediation adapters share.
 */
public class AppSettings {
    public static final String PARTNER_KEYWORD = "verve_sdk_partner_keyword";

    /**
     * Reads the meta-data of the app's own package; a missing bundle or package gives
     * Bundle.EMPTY, so the getters below never see null.
     */
    private static Bundle metaData(Context context) {
        try {
            Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return data != null ? data : Bundle.EMPTY;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }

    public static String getSetting(Context context, String key) {
        Object value = metaData(context).get(key);
        // Any meta-data type is returned through toString, so an integer setting such as 5 comes
        // back as "5"; null when absent.
        return value != null ? value.toString() : null;
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // Bundle.getInt returns the default when the key is absent or holds another type, such as
        // a string.
        return metaData(context).getInt(key, defaultValue);
    }

    public static boolean isSdkEnabled(Context context) {
        return VerveAdSDK.isOn(context);
    }

    public static void applyNotificationSettings(Context context, Notification notification) {
        // Sound is always added; vibration only when the app holds the VIBRATE permission.
        notification.defaults |= Notification.DEFAULT_SOUND;
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
    }

    /** True when the app uses Google's ad view of that name (com.google.android.gms.ads.doubleclick). */
    public static boolean hasPublisherAdView(Context context, String name) {
        try {
            // Passing false for initialize only checks that the class is present, without running
            // its static initialisers.
            Class.forName("com.google.android.gms.ads.doubleclick." + name, false, context.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so the answer is the same in
        // portrait and landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static void warnContext(Context context, String viewName) {
        AdLogger.warn("The " + viewName + " of " + context.getPackageName() + " must be created with its Activity.");
    }

    /** Google's error code for an AdError (no fill is not an error). */
    public static int toDfpErrorCode(AdError error) {
        // Only INVALID_REQUEST and NETWORK have their own codes; every other kind becomes an
        // internal error, and toResultCode applies the same split for AppNexus.
        switch (error.getKind()) {
            case INVALID_REQUEST:
                return AdRequest.ERROR_CODE_INVALID_REQUEST;
            case NETWORK:
                return AdRequest.ERROR_CODE_NETWORK_ERROR;
            default:
                return AdRequest.ERROR_CODE_INTERNAL_ERROR;
        }
    }

    public static ResultCode toResultCode(AdError error) {
        switch (error.getKind()) {
            case INVALID_REQUEST:
                return ResultCode.INVALID_REQUEST;
            case NETWORK:
                return ResultCode.NETWORK_ERROR;
            default:
                return ResultCode.INTERNAL_ERROR;
        }
    }

    public static Map<String, String> copyExtras(Map<String, String> extras) {
        // Returns a separate HashMap, so changes to the copy do not reach the caller's map.
        return new HashMap<>(extras);
    }

    /** The VerveExtras an app put in MoPub's local extras under "Verve Ad Network", or new ones. */
    public static VerveExtras createVerveExtras(String tag, Map<String, Object> localExtras) {
        // The instanceof test also covers a null map, a missing entry and an entry of another
        // type; all of these give fresh VerveExtras.
        Object extras = localExtras != null ? localExtras.get(DFPExtras.LABEL) : null;
        if (extras instanceof VerveExtras) {
            return (VerveExtras) extras;
        }
        AdLogger.info(tag + ": no VerveExtras in the local extras under \"" + DFPExtras.LABEL + "\".");
        return new VerveExtras();
    }

    /** The server's keyword, else the extras', else the app's. */
    public static String buildPartnerKeyword(Context context, String tag, Map<String, String> serverExtras, VerveExtras extras) {
        String keyword = serverExtras.get(PARTNER_KEYWORD);
        // TextUtils.isEmpty treats null and "" alike, so a server extra set to an empty string
        // still falls through to the extras and then the app keyword.
        return !TextUtils.isEmpty(keyword) ? keyword : buildPartnerKeyword(context, tag, extras);
    }

    /** The extras' keyword, else the app's (its stored keyword or its manifest setting). */
    public static String buildPartnerKeyword(Context context, String tag, VerveExtras extras) {
        String keyword = extras != null ? extras.getPartnerKeyword() : null;
        // Example: null extras, or extras with no keyword, make the app's keyword the result, and
        // that choice is logged.
        if (TextUtils.isEmpty(keyword)) {
            keyword = SupportServiceUtils.getPartnerKeyword(context);
            AdLogger.info(tag + ": partner keyword of the app: " + keyword);
        }
        return keyword;
    }
}
