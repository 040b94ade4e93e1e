/*
 * Forwards each received broadcast unchanged to two receivers in turn, first Google Analytics'
 * CampaignTrackingReceiver and then ReferralCapture, so one registration feeds both.
 */
package com.midavia.weatherapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class MasterReferrerReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        //Call all subscribing receivers' onReceive() methods here

        //Google Analytics
        new CampaignTrackingReceiver().onReceive(context, intent);

        new com.kochava.android.tracker.ReferralCapture().onReceive(context, intent);
    }
}
