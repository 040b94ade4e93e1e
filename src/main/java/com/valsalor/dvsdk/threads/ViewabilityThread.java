package com.valsalor.dvsdk.threads;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.ViewWrapper;
import com.valsalor.dvsdk.managers.APIManager;
import com.valsalor.dvsdk.managers.BucketsManager;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.managers.ViewabilityManager;
import com.valsalor.dvsdk.managers.ViewabilityManagerCallback;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

public class ViewabilityThread extends Thread implements ViewabilityManagerCallback {

    /**
     * Default thresholds: 1000 ms for display ads and 2000 ms for video ads.
     */
    public static final int IAB_DISPLAY_VIEWABLE_THRESHOLD_MS = 1000; // Display ads
    public static final int IAB_VIDEO_VIEWABLE_THRESHOLD_MS = 2000; // Video ads

    /**
     * Required data by the SDK that comes from the bootstrap.
     */
    private final BootstrapData bootstrapData;

    /**
     * Inspected View containing ad.
     */
    private final ViewWrapper inspectedView;

    /**
     * The api manager used for sending the viewed requests
     */
    private final APIManager apiManager;

    /**
     * The buckets manager object used to compute the portrait / landscape accumulation
     */
    private final BucketsManager bucketsManager;

    /**
     * The viewability manager object which runs the viewability check
     */
    private final ViewabilityManager viewabilityManager;

    /**
     * The audio manager is used to find if the volume is enabled or not
     */
    private final AudioManager audioManager;

    /**
     * The logs dispatcher that receives the viewability notifications and messages.
     */
    private final LogsDispatcher logsDispatcher;

    /**
     * The accumulated viewable time in ms
     */
    private long iabViewabilityCount;

    /**
     * Flag showing that we have or have not sent the IAB viewability report
     */
    private boolean didSendIABViewabilityReport;

    /**
     * The time threshold interval required for the ad to be IAB viewable
     */
    private final int viewableThreasholdMS;

    /**
     * Flag showing that the monitored ad is an video ad
     */
    private final boolean isVideo;

    /**
     * The hash code of the monitored view
     */
    private final int inspectedViewHashCode;

    /**
     * The current activity of the app that is tracking
     */
    private WeakReference<Activity> currentActivity;

    /**
     * Flag showing that the volume is enabled or not
     **/
    private boolean isVolumeEnabled;

    /**
     * The quartile currently being tracked
     **/
    private QuartileEnum quartileIndex;

    /**
     * The accumulated viewable time in ms for the current quartile
     */
    private long quartileViewabilityCount;

    /**
     * Flag showing that we have or have not sent the quartile viewability report
     */
    private boolean didSendQuartileViewabilityReport;

    private ViewabilityThreadCallback viewabilityThreadCallback;

    /**
     * The error manager, used for error management
     */
    private final ErrorManager errorManager;

    /**
     * The ad id of the monitored ad (It could be null)
     */
    private final String adId;

    /**
     * @param bootstrapData                            object containing the bootstrap data
     * @param currentActivity                          The current activity
     * @param inspectedView                            the ViewWrapper that is currently monitorised
     * @param apiManager                               the api manager used for sending the viewed requests
     * @param bucketsManager                           the buckets manager object used to compute the portrait / landscape accumulation
     * @param viewabilityManager                       the viewability manager object which runs the viewability check
     * @param audioManager                             the audio manager is used to find if the volume is enabled or not
     * @param logsDispatcher                           the logs dispatcher that receives the viewability notifications and messages.
     * @param errorManager                             the errorManager object, used for error management
     * @param viewableThreasholdMS                     the time threshold interval required for the ad to be IAB viewable
     * @param adId                                     the ad id of the monitored ad
     * @param isVideo                                  the flag specifying if the monitored view is a video
     */

    public ViewabilityThread(BootstrapData bootstrapData, WeakReference<Activity> currentActivity, ViewWrapper inspectedView, APIManager apiManager, BucketsManager bucketsManager, ViewabilityManager viewabilityManager, AudioManager audioManager, LogsDispatcher logsDispatcher, ErrorManager errorManager, int viewableThreasholdMS, String adId, boolean isVideo) {
        this.bootstrapData = bootstrapData;
        this.currentActivity = currentActivity;
        this.inspectedView = inspectedView;
        this.apiManager = apiManager;
        this.bucketsManager = bucketsManager;
        this.viewabilityManager = viewabilityManager;
        this.audioManager = audioManager;
        this.viewableThreasholdMS = viewableThreasholdMS;
        this.isVideo = isVideo;
        iabViewabilityCount = 0;
        didSendIABViewabilityReport = false;
        this.logsDispatcher = logsDispatcher;
        this.errorManager = errorManager;
        this.adId = adId;
        // With an adId, every view carrying that id shares one key. Without one, the view must
        // still be reachable here, and its hashCode is used as the key.
        inspectedViewHashCode = (adId == null) ? inspectedView.getView().get().hashCode() : adId.hashCode();
        isVolumeEnabled = false;

        quartileIndex = QuartileEnum.FirstQuartile;
        quartileViewabilityCount = 0;
        didSendQuartileViewabilityReport = false;
    }

    /**
     * Detects if volume is enabled, records the buckets and sends the viewed requests
     *
     * @param viewability - the calculated viewability
     */
    private void handleBucketsAndIABViewed(float viewability) {
        //detect if volume enabled
        if (audioManager != null) {
            //If volume for music is greater than zero, we assume it is enabled
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                // This only goes from false to true. After any check that sees music volume above
                // zero, it stays true for this thread.
                isVolumeEnabled = true;
            }
        }
        //After user defined time viewable, send viewed request
        if (bucketsManager.recordBuckets(viewability, isVolumeEnabled, inspectedViewHashCode) && viewability >= 50f) {

            if (!isVideo){
                // The count is tested before this interval is added. With a 100 ms interval and a
                // 1000 ms threshold, the report goes out on the 11th consecutive qualifying check.
                // It is sent at most once per thread, because the flag is never cleared.
                if ((iabViewabilityCount >= viewableThreasholdMS)
                        && (false == didSendIABViewabilityReport)) {
                    //Send viewed
                    apiManager.executeViewedRequest(inspectedViewHashCode, bucketsManager.getViewablePortraitAccumulation(), bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(), bucketsManager.getTotalLandscapeAccumulation(), inspectedView.isNative());
                    didSendIABViewabilityReport = true;
                }
                // Accumulation continues after the report, so the value dispatched below keeps
                // growing.
                iabViewabilityCount = iabViewabilityCount + bootstrapData.getViewabilityInterval();
            } else {
                if ((quartileViewabilityCount >= viewableThreasholdMS)
                        && (false == didSendQuartileViewabilityReport)){
                    //Send viewed quartile
                    apiManager.executeViewedQuartileRequest(inspectedViewHashCode, bucketsManager.getViewablePortraitAccumulation(), bucketsManager.getViewableLandscapeAccumulation(), bucketsManager.getTotalPortraitAccumulation(), bucketsManager.getTotalLandscapeAccumulation(), inspectedView.isNative(), quartileIndex);
                    // Only QuartileViewabilityEventSent clears this flag, by moving on to the next
                    // quartile.
                    didSendQuartileViewabilityReport = true;
                }
                quartileViewabilityCount = quartileViewabilityCount + bootstrapData.getViewabilityInterval();
            }
        } else if (viewability <= 50f) {
            // Dropping to 50 or below restarts the consecutive viewable time. The sent flags are
            // left unchanged.
            iabViewabilityCount = 0;
            quartileViewabilityCount = 0;
        }
        logsDispatcher.dispatchViewabilityChangedNotification(viewability, inspectedViewHashCode);
        logsDispatcher.dispatchViewabilityStateChangedNotification(iabViewabilityCount, inspectedViewHashCode);
    }

    public enum QuartileEnum{
        FirstQuartile,
        SecondQuartile,
        ThirdQuartile,
        ForthQuartile,
    }

    /**
     * This is the acknowledgement for a sent quartile. The next quartile restarts from zero. After
     * the fourth quartile the flag stays true, so no further quartile reports are sent.
     */
    public void QuartileViewabilityEventSent(QuartileEnum quartileEnum){
        quartileViewabilityCount = 0;
        if (quartileEnum == QuartileEnum.FirstQuartile){
            quartileIndex = QuartileEnum.SecondQuartile;
            didSendQuartileViewabilityReport = false;
        } else if (quartileEnum == QuartileEnum.SecondQuartile){
            quartileIndex = QuartileEnum.ThirdQuartile;
            didSendQuartileViewabilityReport = false;
        } else if (quartileEnum == QuartileEnum.ThirdQuartile) {
            quartileIndex = QuartileEnum.ForthQuartile;
            didSendQuartileViewabilityReport = false;
        } else if (quartileEnum == QuartileEnum.ForthQuartile) {
            didSendQuartileViewabilityReport = true;
        }

    }

    @Override
    public void run() {
        try {
            if (inspectedView.getView().get() == null) {
                logsDispatcher.dispatchMessage("inspectedView == null, aborting js inspection", LogLevel.ERROR);
            } else {
                //Check the view, passing whether the activity window has focus
                boolean hasFocus;
                // Focus is reported as false once the activity has been collected.
                if(null != currentActivity && currentActivity.get() != null) {
                    hasFocus = currentActivity.get().hasWindowFocus();
                }else{
                    hasFocus = false;
                }
                // The result arrives through viewabilityCheckFinished, which does the counting.
                // Each run performs one check.
                viewabilityManager.startViewabilityCheck(inspectedView.getView(), hasFocus, this);
            }
        } catch (Exception e) {
            errorManager.handleError(e);
        }
    }

    /**
     *
     * @param viewabilityThreadCallback threadCallback for viewability
     */
    public void setViewabilityThreadCallback(ViewabilityThreadCallback viewabilityThreadCallback){
        this.viewabilityThreadCallback = viewabilityThreadCallback;
    }

    @Override
    public void viewabilityCheckFinished(View view, float visibilityRatio) {
        // The ratio is converted to a percentage, for example 0.6 becomes 60, to match the 50
        // percent thresholds.
        handleBucketsAndIABViewed(visibilityRatio * 100);
        if (viewabilityThreadCallback!=null) {
            viewabilityThreadCallback.viewabilityCheckFinished(inspectedView.getView());
        }
    }
}
