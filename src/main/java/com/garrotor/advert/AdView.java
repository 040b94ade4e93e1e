/*
 * Shows one banner ad in a WebView. requestAd asks VerveAdApi for an ad of the set keyword and
 * size, tagging each request with a counter so that only the latest answer is used. A creative is
 * loaded into the WebView; no fill or an error goes to the AdListener. Links the page opens become
 * clicks, which the click listener may consume or else open outside the app. The creative's script
 * drives MRAID expand, resize and close through a JavaScript bridge that posts its work to the
 * main thread, and each real state change goes to the MRAID listener.
 */
package com.garrotor.advert;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.garrotor.advert.vrvtypes.ResizeBounds;

/**
 * A banner: asks the ad server for an ad of its keyword and size, shows the creative in a WebView
 * and reports loaded, no fill, error, clicks, MRAID state changes and leaving the app.
 */
public class AdView extends FrameLayout implements Ad {
    protected AdSize adSize = AdSize.BANNER;
    private final VerveAdApi api;
    private final WebView webView;
    /**
     * Bridge methods run off the main thread, so they post their view changes through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adKeyword;
    private AdListener adListener;
    private AdClickedListener adClickedListener;
    private MRAIDListener mraidListener;
    private OnLeaveApplicationListener onLeaveAppListener;
    /**
     * Starts at LOADING and becomes DEFAULT when a creative loads; listeners hear only actual
     * changes.
     */
    private MRAIDState mraidState = MRAIDState.LOADING;
    /**
     * Each request and each cancel increments it, and a callback whose captured id no longer
     * matches is stale and ignored.
     */
    private int requestId;

    public AdView(Context context) {
        this(context, null, new VerveAdApi());
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, new VerveAdApi());
    }

    public AdView(Context context, VerveAdApi verveAdApi) {
        this(context, null, verveAdApi);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private AdView(Context context, AttributeSet attrs, VerveAdApi verveAdApi) {
        super(context, attrs);
        api = verveAdApi;
        webView = new WebView(context);
        // JavaScript is needed for the creative and for the mraid bridge added below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link the page navigates to is turned into a click and kept out of the
                // WebView by returning true.
                onClick(Uri.parse(url));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (adListener != null) {
                    // This is reported for every page load that finishes in the WebView.
                    adListener.onAdPageFinished();
                }
            }
        });
        // Exposes MraidBridge to the page's script as the global object mraid.
        webView.addJavascriptInterface(new MraidBridge(), "mraid");
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The view takes its ad size, within what its parent allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the ad's pixel size unless the parent's spec is smaller or fixed, and
        // the result is forced to EXACTLY. For example, BANNER at density 2 wants 640 by 100 px;
        // under an AT_MOST width of 600 it gets 600 by 100.
        super.onMeasure(MeasureSpec.makeMeasureSpec(resolveSize(dp(adSize.getWidth()), widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resolveSize(dp(adSize.getHeight()), heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdClickedListener(AdClickedListener adClickedListener) {
        this.adClickedListener = adClickedListener;
    }

    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
        this.onLeaveAppListener = onLeaveAppListener;
    }

    public void requestAd(AdRequest adRequest) {
        // SDK initialization is requested before every ad request, using the current keyword.
        VerveAdSDK.ensureInitialized(getContext(), adKeyword);
        // Capturing the new id lets both callbacks tell whether this is still the latest request.
        final int id = ++requestId;
        // The size goes in dp, so BANNER is sent as 320x50.
        api.request(adKeyword, adSize.getWidth() + "x" + adSize.getHeight(), adRequest, new VerveAdApi.Callback() {
            @Override
            public void onResponse(AdResponse response) {
                // An answer to an older or cancelled request is dropped.
                if (id == requestId) {
                    onAdResponse(response);
                }
            }

            @Override
            public void onError(AdError error) {
                // A stale error is dropped the same way, and nothing is reported without a
                // listener.
                if (id == requestId && adListener != null) {
                    adListener.onAdError(error);
                }
            }
        });
    }

    /** A pending answer is dropped. */
    public void cancelAdRequest() {
        // Bumping the counter makes the in-flight request's id stale, so its answer is ignored
        // when it arrives.
        requestId++;
    }

    protected void onAdResponse(AdResponse adResponse) {
        // A null or empty creative counts as no fill, and the WebView and MRAID state stay as they
        // were.
        if (!adResponse.hasAd()) {
            if (adListener != null) {
                adListener.onNoAdReturned(adResponse);
            }
            return;
        }
        // Using the server URL as the base lets the creative's relative links and scripts resolve
        // against it.
        webView.loadDataWithBaseURL(VerveAdApi.serverUrl, adResponse.getCreative(), "text/html", "UTF-8", null);
        setMraidState(MRAIDState.DEFAULT);
        if (adListener != null) {
            adListener.onAdLoaded(adResponse);
        }
    }

    /** A click the listener leaves unhandled opens the uri outside the app. */
    void onClick(Uri uri) {
        // A listener returning true consumes the click; with no listener, or when it returns
        // false, the uri opens via ACTION_VIEW.
        if (adClickedListener == null || !adClickedListener.onAdClicked(this, uri)) {
            try {
                // NEW_TASK lets the start work from a context that isn't an activity.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // Leaving the app is reported only after the activity has started. When no app can
                // handle the uri, an error is logged and nothing is reported.
                if (onLeaveAppListener != null) {
                    onLeaveAppListener.onLeaveApplication();
                }
            } catch (ActivityNotFoundException e) {
                AdLogger.error("AdView: cannot open " + uri);
            }
        }
    }

    private void setMraidState(MRAIDState state) {
        // Repeated states, such as two expands in a row, notify only once.
        if (state != mraidState) {
            mraidState = state;
            if (mraidListener != null) {
                mraidListener.onStateChange(state);
            }
        }
    }

    /** The MRAID calls of the creative's script, run on the main thread. */
    final class MraidBridge {
        @JavascriptInterface
        public void expand() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setMraidState(MRAIDState.EXPANDED);
                }
            });
        }

        /** bounds: {"x","y","width","height"} in dp. */
        @JavascriptInterface
        public void resize(String bounds) throws Exception {
            // Parsing happens on the caller's thread, so if it throws, nothing is posted and
            // neither layout nor state changes.
            final ResizeBounds resizeBounds = new ResizeBounds();
            resizeBounds.parseFromJson(bounds);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Bounds in dp become pixel size and margins inside this view; a width of 300
                    // at density 2 is 600 px.
                    LayoutParams params = new LayoutParams(dp(resizeBounds.getWidth()), dp(resizeBounds.getHeight()));
                    params.leftMargin = dp(resizeBounds.getX());
                    params.topMargin = dp(resizeBounds.getY());
                    webView.setLayoutParams(params);
                    setMraidState(MRAIDState.RESIZED);
                }
            });
        }

        @JavascriptInterface
        public void close() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The state being left is captured before DEFAULT is set, so onClose reports,
                    // for example, EXPANDED or RESIZED.
                    MRAIDState closed = mraidState;
                    // Restoring full-size layout undoes any earlier resize.
                    webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    setMraidState(MRAIDState.DEFAULT);
                    if (mraidListener != null) {
                        mraidListener.onClose(closed);
                    }
                }
            });
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 50 dp at density 2.625 is 131.25, which becomes 131 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
