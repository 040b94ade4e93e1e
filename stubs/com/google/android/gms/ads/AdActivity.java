package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.ads.doubleclick.HouseAds;

/**
 * Part of the Google Mobile Ads stand-in: the host's own screen for its placeholder interstitial
 * (declared in the manifest, as the real host's is). PublisherInterstitialAd.show starts it for
 * the ad's listener; Close or Back finishes it, and the listener hears the ad closed.
 */
public final class AdActivity extends Activity {
	/** The listener of the interstitial that show is starting this screen for. */
	public static AdListener starting;
	private AdListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listener = starting;
		starting = null;
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(close);
		layout.addView(HouseAds.placeholder(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (listener != null && isFinishing()) {
			listener.onAdClosed();
		}
	}
}
