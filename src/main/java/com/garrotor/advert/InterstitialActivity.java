/*
 * Shows the ad handed over through the static InterstitialAd.displayed slot. onCreate takes and
 * clears that slot, builds a black full-screen layout with an AdView and a close button at the top
 * end, and then feeds the stored response to the AdView. onDestroy reports the close back to the
 * ad.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * Shows an InterstitialAd's creative full screen with a close button; closing it tells the ad.
 */
public class InterstitialActivity extends Activity {
    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = InterstitialAd.displayed;
        // Cleared at once, so a later launch without a fresh display() call finds nothing and
        // finishes.
        InterstitialAd.displayed = null;
        if (ad == null || ad.response == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        AdView adView = new AdView(this);
        adView.setOnLeaveAppListener(ad.onLeaveAppListener);
        adView.setMraidListener(ad.mraidListener);
        root.addView(adView);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        adView.onAdResponse(ad.response);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ad is null only when nothing was waiting. An ad that had no response still gets onClosed
        // here, even though it finished without showing.
        if (ad != null) {
            ad.onClosed();
        }
    }
}
