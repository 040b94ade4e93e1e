/*
 * Hides or restores the status and navigation bars over one view while keeping its layout full
 * screen, and reports each real change of visibility to one listener. setup() must run before the
 * system's swipes reach changed(). hide(), show() and the system callback all go through
 * changed(), which drops repeats.
 */
package com.elnotec.sdk.activities.ui;

import android.app.Activity;
import android.view.View;

/**
 * Shows and hides the system UI (status and navigation bars) over a full-screen view, and tells a
 * listener when it changes, whether through hide()/show() or by the system (a swipe).
 */
public class FullscreenToggler {
    public interface VisibilityListener {
        void onVisibilityChange(boolean visible);
    }

    /**
     * Only these bars come and go. The layout flags below stay set in both states, so content is
     * drawn under the bars and does not jump when they appear.
     */
    private static final int HIDE_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    private static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    private final View anchor;
    private boolean visible = true;
    private VisibilityListener listener;

    private FullscreenToggler(View anchor) {
        this.anchor = anchor;
    }

    public static FullscreenToggler create(Activity activity, View anchor) {
        return new FullscreenToggler(anchor);
    }

    public void setup() {
        anchor.setSystemUiVisibility(LAYOUT_FLAGS);
        anchor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int flags) {
                // Only the fullscreen bit is read. When it is clear, the status bar is back and
                // the UI counts as visible.
                changed((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0);
            }
        });
    }

    public void setOnVisibilityChangeListener(VisibilityListener listener) {
        this.listener = listener;
    }

    public boolean isVisible() {
        return visible;
    }

    public void hide() {
        anchor.setSystemUiVisibility(LAYOUT_FLAGS | HIDE_FLAGS);
        changed(false);
    }

    public void show() {
        anchor.setSystemUiVisibility(LAYOUT_FLAGS);
        changed(true);
    }

    private void changed(boolean nowVisible) {
        // A hide() followed by the system callback for the same change reaches the listener once,
        // not twice.
        if (nowVisible == visible) return;
        visible = nowVisible;
        if (listener != null) listener.onVisibilityChange(visible);
    }
}
