package com.elnotec.sdk.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.elnotec.R;
import com.elnotec.sdk.activities.ui.FullscreenToggler;

/**
 * Fullscreen screen whose content view toggles the system UI on tap. Any interaction, or the UI
 * becoming visible, restarts a 3 second countdown to hide it again.
 */
public class FullscreenActivity extends Activity {
    /**
     * The instance of the {@link FullscreenToggler} that handles showing and
     * hiding the system UI. Instances should be obtained using {@code
     * FullscreenToggler.create(activity, view)}.
     */
    FullscreenToggler fullscreenHelper;

    /**
     * Returning false leaves the touch unconsumed, so the view still gets its normal press and
     * click handling.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Hide the UI elements after a short delay (3 seconds) every time the user interacts
            delayHide(3000);
            return false;
        }
    };

    private Handler hideHandler = new Handler();
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Hide the system UI
            fullscreenHelper.hide();
        }
    };

    /**
     * Schedules a call to hide()
     * @param delayMillis Time delay from now (in ms) to hide UI element
     */
    final void delayHide(int delayMillis) {
        // Cancelling first keeps at most one hide pending. Repeated interactions push the deadline
        // back instead of stacking several hides.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, delayMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        // Instantiate the helper and hide the system UI about 100ms post-onCreate
        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final View contentView = findViewById(R.id.fullscreen_content);
        // Any features are specified after instantiation
        fullscreenHelper = FullscreenToggler.create(this, contentView);
        fullscreenHelper.setup();
        fullscreenHelper.setOnVisibilityChangeListener(new FullscreenToggler.VisibilityListener() {
            private int cachedHeight;
            private int animDuration;

            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
            @Override
            public void onVisibilityChange(boolean visible) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    // Zero means not yet cached. If the controls report zero height on the first
                    // call, it is read again on the next one.
                    if (cachedHeight == 0) {
                        cachedHeight = controlsView.getHeight();
                    }
                    if (animDuration == 0) {
                        // Read once from the platform resource and reused for every later
                        // animation.
                        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
                    }

                    // Animate the controls into or out of view.
                    controlsView.animate()
                            .translationY(visible ? 0 : cachedHeight)
                            .setDuration(animDuration);
                } else {
                    // If the ViewPropertyAnimator APIs aren't available, simply show or hide the
                    // visible control views.
                    controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);

                }
                // Only becoming visible re-arms the hide timer; hiding schedules nothing.
                if (visible) {
                    // Hide the UI elements after a short delay (3 seconds) every time the UI becomes visible
                    delayHide(3000);
                }
            }
        });

        // Set up the user interaction to toggle the visibility of the system UI.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fullscreenHelper.isVisible()) {
                    fullscreenHelper.hide();
                } else {
                    fullscreenHelper.show();
                }
            }
        });


        // Any on-screen controls (aside from content) that should capture
        // touches for hiding the UI should be registered here.
        findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayHide(100);
    }
}
