package com.elnotec.sdk.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnotec.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void webviewLoadsTheMessageUrlAndFollowsRoxLinks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ROXWebviewActivity.class)
                .putExtra("message_data", "{\"message_url\":\"http://127.0.0.1/page\"}");
        org.robolectric.android.controller.ActivityController<ROXWebviewActivity> screen = Robolectric.buildActivity(ROXWebviewActivity.class, intent).setup();
        ROXWebviewActivity activity = screen.get();
        // The content frame's first child is the screen root; child 0 is the WebView and child 1
        // the bar the WebView is laid out below.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        assertSame(root.getChildAt(1), root.findViewById(((android.widget.RelativeLayout.LayoutParams) webView.getLayoutParams()).getRule(android.widget.RelativeLayout.BELOW)));
        assertEquals("http://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());
        assertEquals("true", shadowOf(webView).getLastAdditionalHttpHeaders().get("ROX"));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "rox://webviewconfig?hide_close=true"));
        // The webviewconfig link with hide_close=true starts an animation on the bar.
        assertNotNull(root.getChildAt(1).getAnimation());
        assertFalse(activity.isFinishing());
        // The close action finishes the activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "rox://webview?action=close"));
        assertTrue(activity.isFinishing());
        screen.pause();
    }

    @Test
    public void fullscreenTapTogglesTheSystemUiWhichHidesAgainAfterThreeSeconds() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        View content = activity.findViewById(R.id.fullscreen_content);
        // 100 ms of looper time lets the startup hide run, so the system UI starts out hidden.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertFalse(activity.fullscreenHelper.isVisible());
        assertNotEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        content.performClick();
        assertTrue(activity.fullscreenHelper.isVisible());
        assertEquals(0, content.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Three seconds of looper time brings the delayed hide that follows a tap.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertFalse(activity.fullscreenHelper.isVisible());
    }
}
