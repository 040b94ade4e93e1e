package com.elnotec.sdk.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elnotec.R;
import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.system.log.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ROXWebviewActivity extends FragmentActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout rl = new RelativeLayout(this);
        rl.setGravity(Gravity.CENTER);

        final RelativeLayout textRl = new RelativeLayout(this);
        RelativeLayout.LayoutParams textRlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textRl.setBackgroundColor(0xff000000);
        textRl.setLayoutParams(textRlParams);
        // A generated id is needed because the WebView's BELOW rule refers to this bar by id;
        // without it the WebView would not be placed under the bar.
        textRl.setId(View.generateViewId());

        Button button = new Button(this);
        button.setText("X");
        button.setTextColor(Color.WHITE);
        // Fully transparent background, so only the white X shows against the black bar.
        button.setBackgroundColor(0x00000000);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ROXWebviewActivity.this.finish();
            }
        });

        RelativeLayout.LayoutParams rlLeft = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlLeft.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlLeft.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        RelativeLayout.LayoutParams wwParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The WebView fills the rest of the screen under the bar.
        wwParams.addRule(RelativeLayout.BELOW, textRl.getId());

        webView = new WebView(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String input) {
                // Matching uses contains, so a control string is recognised anywhere in the URL,
                // even with other text before or after it.
                if (input.contains("rox://webview?action=close")) {
                    ROXWebviewActivity.this.finish();
                } else if (input.contains("rox://webviewconfig?hide_close=true")) {
                    // The start height is read when the URL arrives, so the collapse starts from
                    // the bar's current laid-out size.
                    final int initialHeight = textRl.getHeight();
                    final int targetHeight = 0;

                    // Collapses the close bar to zero height
                    Animation animation = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation trans) {
                            // Linear step from the start height to zero; for a 120 px bar at
                            // interpolatedTime 0.5 the height becomes 120 + (0 - 120) * 0.5 = 60.
                            int newHeight = initialHeight + (int) ((targetHeight - initialHeight) * interpolatedTime);
                            textRl.getLayoutParams().height = newHeight;
                            // Changing the layout params alone does not resize the view;
                            // requestLayout makes the new height take effect.
                            textRl.requestLayout();
                        }

                        @Override
                        public void initialize(int width, int height, int parentWidth, int parentHeight) {
                            super.initialize(width, height, parentWidth, parentHeight);
                            // The collapse runs over 500 ms.
                            setDuration(500);
                        }
                    };

                    textRl.startAnimation(animation);
                } else {
                    // Any other URL is left to the WebView to load normally.
                    return false;
                }

                // Returning true tells the WebView that the two control URLs were handled here and
                // must not be loaded as pages.
                return true;
            }
        });

        rl.addView(this.webView, wwParams);
        textRl.addView(button, rlLeft);
        rl.addView(textRl, textRlParams);
        this.setContentView(rl, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_roxwebview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no further action; other items go to the default
        // handling.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // No instance state is saved.
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the engine holds this activity only while
        // it is in the foreground.
        ELNOTECEngine.unregisterNotificationActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ELNOTECEngine.registerNotificationActivity(this);
        try {
            // The page is loaded on every resume, so returning to this activity loads the message
            // URL from the intent again.
            JSONObject messageData = new JSONObject(getIntent().getStringExtra("message_data"));
            String messageURL = messageData.optString("message_url");
            HashMap<String, String> customHeaders = new HashMap<>();
            customHeaders.put("ROX", "true");
            webView.loadUrl(messageURL, customHeaders);
        } catch (JSONException e) {
            // A malformed extra is only logged, and no new page is loaded.
            Logger.error("Couldn't parse webview intent JSON", e);
        }
    }


}
