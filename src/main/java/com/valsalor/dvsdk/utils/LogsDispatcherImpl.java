/*
 * Sends SDK events to two outputs: the Android logger, governed by one static mode shared by every
 * instance, and local broadcasts inside the app process, each carrying an action string and extras
 * stored under the public EXTRA_PARAM keys. Receivers registered with LocalBroadcastManager for
 * the same action read the values back with those keys. The instance's context is used only to get
 * the LocalBroadcastManager.
 */
package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.Log;
import com.valsalor.dvsdk.entities.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The purpose of this class is to provide a place with collective logic on how
 * to deal with different outputs.
 * Notifications are delivered as local broadcasts.
 */
public class LogsDispatcherImpl implements LogsDispatcher {
    /**
     * These keys are public so that receivers can read extras by the same names; the adview key is
     * shared by the buckets notification and both viewability notifications.
     */
    public static final String EXTRA_PARAM_ADVIEW = "adview";
    public static final String EXTRA_PARAM_PCT = "pct";
    public static final String EXTRA_PARAM_BUCKETS = "buckets";
    public static final String EXTRA_PARAM_MILLISECONDS = "milliseconds";
    public static final String EXTRA_PARAM_LOG = "log";

    /**
     * Because this is static, one setting applies to all dispatchers; until setLoggerMode is
     * called it is null, so dispatchMessage writes nothing to the Android logger.
     */
    private static LoggerMode loggerMode;

    private Context context;

    public LogsDispatcherImpl(Context context) {
        this.context = context;
    }

    public static LoggerMode getLoggerMode() {
        return loggerMode;
    }

    public static void setLoggerMode(LoggerMode loggerMode) {
        LogsDispatcherImpl.loggerMode = loggerMode;
    }

    /**
     * In LoggerMode.DEBUG writes the message to the Android logger; messages below
     * the DEBUG level are also broadcast as a notification.
     */
    @Override
    public void dispatchMessage(final String message, LogLevel level) {
        // The write is posted to a Handler on the main looper, so it runs later on the main thread
        // rather than inline on the calling thread.
        if (loggerMode == LoggerMode.DEBUG) {
            // This compares declaration order in LogLevel: levels declared up to and including
            // DEBUG go to Log.d, and later ones go to Log.v.
            if (level.ordinal() <= LogLevel.DEBUG.ordinal())
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        android.util.Log.d("DVLOG", message);
                    }
                });
            else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        android.util.Log.v("DVLOG", message);
                    }
                });
            }
        }

        // This runs whatever the loggerMode is, and only levels declared strictly before DEBUG are
        // broadcast, so DEBUG itself can be logged but is never broadcast.
        if (level.ordinal() < LogLevel.DEBUG.ordinal()) {
            // The timestamp has no hour or date; for example, a call at 14:07:42.013 gives
            // 07-42_013.
            String timeString = new SimpleDateFormat("mm-ss_SSS", Locale.US).format(new Date());
            Log log = new Log(message, level, timeString);
            Intent intent = new Intent("MESSAGE_SENT_NOTIFICATION");
            // This putExtra overload needs Log to be Parcelable or Serializable.
            intent.putExtra(EXTRA_PARAM_LOG, log);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void dispatchBucketsEvent(long[] buckets, int adView) {
        Intent intent = new Intent("BUCKETS_ARRAY_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_BUCKETS, buckets);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adView);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void dispatchViewabilityChangedNotification(float pct, int adView) {
        Intent intent = new Intent("VIEWABILITY_PCT_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_PCT, pct);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adView);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    @Override
    public void dispatchViewabilityStateChangedNotification(long milliseconds, int adView) {
        Intent intent = new Intent("VIEWABILITY_STATE_CHANGED_NOTIFICATION");
        intent.putExtra(EXTRA_PARAM_MILLISECONDS, milliseconds);
        intent.putExtra(EXTRA_PARAM_ADVIEW, adView);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }
}
