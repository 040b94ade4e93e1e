package com.kochava.android.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Kochava's install-referrer receiver (com.kochava.android.tracker.ReferralCapture).
 * It keeps the referrer it is handed.
 */
public class ReferralCapture extends BroadcastReceiver {
	public static String referrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		referrer = intent.getStringExtra("referrer");
	}
}
