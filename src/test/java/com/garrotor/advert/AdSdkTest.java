/*
 * Drives the ad SDK end to end against a local AdServer. Ads are requested through the Google,
 * MoPub and AppNexus mediation hosts and through InlineAdView directly. Each test checks the query
 * the server recorded and the callbacks the host saw. setUp points VerveAdApi at a fresh server
 * whose only campaign is "wpweathk" and sets HouseAds fill off, and tearDown stops the server and
 * sets fill back on. Callbacks are collected as strings in events, and waitFor pumps the main
 * looper while polling a condition.
 */
package com.garrotor.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.appnexus.opensdk.MediatedBannerAdViewController;
import com.appnexus.opensdk.MediatedInterstitialAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.mediation.DFPExtras;
import com.garrotor.advert.mediation.VWAppNexusCustomEventBanner_Android;
import com.garrotor.advert.mediation.VWAppNexusCustomEventInterstitial_Android;
import com.garrotor.advert.mediation.VWDFPCustomEventInterstitial_Android;
import com.garrotor.advert.mediation.VWMoPubCustomEventBanner_Android;
import com.garrotor.advert.mediation.VWMoPubCustomEventInterstitial_Android;
import com.garrotor.advert.mediation.VerveCustomEventBanner;
import com.garrotor.advert.mediation.VerveExtras;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.HouseAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.midavia.weatherapps.MainActivity;
import com.midavia.weatherkitty.R;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import servers.AdServer;
import servers.IpifyServer;
import servers.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    private AdServer server;
    private Activity activity;
    /**
     * Callbacks are appended in arrival order, so some tests compare the whole list as a string.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdServer();
        // Only this keyword has a campaign, so requests for keywords such as "nocampaign" get no
        // fill.
        server.addCampaign("wpweathk");
        VerveAdApi.serverUrl = server.url();
        HouseAds.setFill(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        HouseAds.setFill(true);
    }

    /**
     * Polls up to 500 times. Each round idles the main looper and then sleeps 10 ms, giving
     * roughly 5 seconds in total. Idling matters because callbacks posted to the main thread from
     * network threads run only when the looper is drained. The final assertion makes a timeout
     * fail the test instead of hanging it.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each AdListener callback becomes one string. A failure carries its Google error code: 1 is
     * an invalid request, 2 a network error and 3 no fill.
     */
    private AdListener recorder() {
        return new AdListener() {
            @Override public void onAdLoaded() { events.add("loaded"); }
            @Override public void onAdFailedToLoad(int code) { events.add("failed " + code); }
            @Override public void onAdClicked() { events.add("clicked"); }
            @Override public void onAdLeftApplication() { events.add("left"); }
            @Override public void onAdOpened() { events.add("opened"); }
            @Override public void onAdClosed() { events.add("closed"); }
        };
    }

    /** The banner request MainActivity builds, through Google's host, to the SDK's AdView. */
    private PublisherAdView appBanner(String keyword, com.google.android.gms.ads.AdSize size) {
        // When size is null no ad size is set, and the server then sees 320x50. The partner
        // keyword reaches the SDK only through the extras bundle registered for
        // VerveCustomEventBanner. Google's own "weather" keyword is not what the server records.
        PublisherAdView banner = new PublisherAdView(activity);
        banner.setAdListener(recorder());
        if (size != null) banner.setAdSizes(size);
        DFPExtras extras = new DFPExtras();
        extras.setPartnerKeyword(keyword);
        extras.setCategory(Category.NEWS_AND_INFORMATION);
        banner.loadAd(new PublisherAdRequest.Builder().addKeyword("weather")
                .addCustomEventExtrasBundle(VerveCustomEventBanner.class, extras.toBundle()).build());
        return banner;
    }

    @Test
    public void appBannerShowsCreativeAndReportsClicks() throws Exception {
        PublisherAdView banner = appBanner("wpweathk", null);
        waitFor(() -> events.contains("loaded"));
        // The first recorded request's fields are joined so a single assertion checks keyword,
        // size and category together.
        Map<String, String> request = server.requests.get(0);
        assertEquals("wpweathk 320x50 NEWS_AND_INFORMATION", request.get("keyword") + " " + request.get("size") + " " + request.get("category"));
        // The SDK's AdView is expected as the host's first child, and the creative's WebView as
        // the AdView's first child.
        AdView adView = (AdView) banner.getChildAt(0);
        WebView web = (WebView) adView.getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Ad 320x50"));

        // A simulated link tap must leave the ad through an ACTION_VIEW intent instead of
        // navigating inside the WebView. It contributes "clicked, left" to events.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://advertiser.example/offer");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        // MRAID: leaving DEFAULT counts once as a click; back to DEFAULT re-arms it.
        AdView.MraidBridge mraid = (AdView.MraidBridge) shadowOf(web).getJavascriptInterface("mraid");
        // In the traced sequence, the first expand adds "clicked". Resize and close add nothing.
        // The second expand adds "clicked" again, which gives the final list.
        mraid.expand();
        mraid.resize("{\"x\":0,\"y\":0,\"width\":300,\"height\":250}");
        mraid.close();
        mraid.expand();
        // The bridge's callbacks reach the listener only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("[loaded, clicked, left, clicked, clicked]", events.toString());
    }

    /** A new user starts the app, closes the intro, leaves and comes back: the banner is Verve's. */
    @Test
    public void launcherBannerShowsVerveCreative() throws Exception {
        WeatherServer weather = new WeatherServer("stubs/servers/weather_data.json", 0);
        IpifyServer ipify = new IpifyServer(0);
        // commit() writes synchronously, so the weather and IP-lookup URLs already point at the
        // local servers when MainActivity is built.
        activity.getSharedPreferences("user_settings", Context.MODE_PRIVATE).edit().putString("weather_api_url", weather.url())
                .putString("ip_lookup_url", ipify.url()).commit();
        // Uses the package's launcher intent so the app starts as it would from the home screen.
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        app.get().findViewById(R.id.main_intro_close).performClick();
        // The pause, stop, start and resume cycle stands for the user leaving and returning, which
        // the scenario needs before the banner request is made.
        app.pause().stop().start().resume();
        ViewGroup banner = app.get().findViewById(R.id.bannerAdViewId);
        waitFor(() -> banner.getChildAt(0) instanceof AdView);
        assertTrue(shadowOf((WebView) ((AdView) banner.getChildAt(0)).getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Ad 320x50"));
        assertEquals("wpweathk NEWS_AND_INFORMATION", server.requests.get(0).get("keyword") + " " + server.requests.get(0).get("category"));
        weather.stop();
        ipify.stop();
    }

    @Test
    public void bannerErrorsNoFillAndSizes() throws Exception {
        // An unknown keyword reaches the server and comes back as no fill (code 3).
        appBanner("nocampaign", null);
        waitFor(() -> events.contains("failed 3"));
        // 468x60 is refused before any network call: the request count stays at 1 and the failure
        // code is 1 (invalid request).
        appBanner("wpweathk", new com.google.android.gms.ads.AdSize(468, 60));
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.requests.size());
        assertTrue(events.contains("failed 1"));
        // 728x90 is accepted and sent as the requested size, which is the second recorded request.
        appBanner("wpweathk", new com.google.android.gms.ads.AdSize(728, 90));
        waitFor(() -> events.contains("loaded"));
        assertEquals("728x90", server.requests.get(1).get("size"));
        // With the server down, the next load fails with code 2 (network error).
        server.stop();
        appBanner("wpweathk", null);
        waitFor(() -> events.contains("failed 2"));
    }

    @Test
    public void dfpInterstitialLoadsShowsAndCloses() throws Exception {
        // The first load carries no partner keyword. It fails with code 1 and never reaches the
        // server, which is why the request read below at index 0 belongs to the second load.
        PublisherInterstitialAd interstitial = new PublisherInterstitialAd(activity);
        interstitial.setAdListener(recorder());
        interstitial.loadAd(new PublisherAdRequest.Builder()
                .addCustomEventExtrasBundle(VWDFPCustomEventInterstitial_Android.class, new DFPExtras().toBundle()).build());
        waitFor(() -> events.contains("failed 1"));
        DFPExtras extras = new DFPExtras();
        extras.setPartnerKeyword("wpweathk");
        interstitial.loadAd(new PublisherAdRequest.Builder()
                .addCustomEventExtrasBundle(VWDFPCustomEventInterstitial_Android.class, extras.toBundle()).build());
        waitFor(interstitial::isLoaded);
        // Interstitials are requested at 320x480.
        assertEquals("320x480", server.requests.get(0).get("size"));
        // show() starts InterstitialActivity. closeInterstitial runs and closes it, which must
        // yield "opened" followed by "closed".
        interstitial.show();
        closeInterstitial();
        assertEquals("[failed 1, loaded, opened, closed]", events.toString());
    }

    /** Runs the interstitial screen display() started and closes it with its button. */
    private void closeInterstitial() {
        // Takes the next started activity intent, so it must be called right after show(). It
        // builds InterstitialActivity from that intent and clicks the second child of the
        // content's first child, the position the close button is expected at. After checking that
        // the activity is finishing, it drives it through destroy.
        Intent shown = shadowOf(activity.getApplication()).getNextStartedActivity();
        ActivityController<InterstitialActivity> screen = Robolectric.buildActivity(InterstitialActivity.class, shown).setup();
        ViewGroup root = (ViewGroup) screen.get().findViewById(android.R.id.content);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /**
     * Leaves out each null argument, so tests can send server extras that lack a keyword or a
     * dimension.
     */
    private static Map<String, String> serverExtras(String keyword, String width, String height) {
        Map<String, String> extras = new HashMap<>();
        if (keyword != null) extras.put("verve_sdk_partner_keyword", keyword);
        if (width != null) extras.put("ad_width", width);
        if (height != null) extras.put("ad_height", height);
        return extras;
    }

    @Test
    public void moPubBannerKeywordFillAndConfigurationErrors() throws Exception {
        MoPubView view = new MoPubView(activity);
        VerveExtras local = new VerveExtras();
        local.setPartnerKeyword("nocampaign");
        // The local extras say "nocampaign" while the server extras say "wpweathk", and the
        // request below shows "wpweathk". So when both are present, the server's keyword is used.
        view.setLocalExtras(Collections.singletonMap(DFPExtras.LABEL, local));
        String adapter = VWMoPubCustomEventBanner_Android.class.getName();
        view.loadCustomEvent(adapter, serverExtras("wpweathk", "300", "250"));
        waitFor(() -> view.getChildCount() == 1);
        assertEquals("wpweathk 300x250", server.requests.get(0).get("keyword") + " " + server.requests.get(0).get("size"));

        // With no server keyword, the local "nocampaign" keyword is used, and the result is
        // NETWORK_NO_FILL.
        view.loadCustomEvent(adapter, serverExtras(null, "320", "50"));
        waitFor(() -> view.failure == MoPubErrorCode.NETWORK_NO_FILL);
        // Clears the last result so the next assertion sees only the new load's outcome.
        view.failure = null;
        // A missing height, like the unsupported 320x100 size below, is reported synchronously as
        // ADAPTER_CONFIGURATION_ERROR, with no waitFor needed.
        view.loadCustomEvent(adapter, serverExtras("wpweathk", "320", null));
        assertEquals(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, view.failure);
        view.failure = null;
        view.loadCustomEvent(adapter, serverExtras("wpweathk", "320", "100"));
        assertEquals(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, view.failure);
    }

    @Test
    public void moPubInterstitialShowsAndDismisses() throws Exception {
        MoPubInterstitial interstitial = new MoPubInterstitial(activity);
        String adapter = VWMoPubCustomEventInterstitial_Android.class.getName();
        // Null server extras fail at once. A keyword alone, with no size, is enough for an
        // interstitial.
        interstitial.loadCustomEvent(adapter, null);
        assertEquals(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, interstitial.failure);
        interstitial.loadCustomEvent(adapter, serverExtras("wpweathk", null, null));
        waitFor(() -> interstitial.ready);
        interstitial.show();
        assertTrue(interstitial.shown);
        closeInterstitial();
        assertTrue(interstitial.dismissed);
    }

    /**
     * Wraps the partner keyword as an AppNexus custom keyword, the route used when no server
     * parameter is given.
     */
    private static TargetingParameters keyword(String keyword) {
        ArrayList<Pair<String, String>> keywords = new ArrayList<>();
        keywords.add(Pair.create("verve_sdk_partner_keyword", keyword));
        return new TargetingParameters(keywords);
    }

    @Test
    public void appNexusBannerResults() throws Exception {
        String adapter = VWAppNexusCustomEventBanner_Android.class.getName();
        // The third argument is the server parameter. With neither it nor a custom keyword, the
        // request is INVALID_REQUEST.
        assertEquals(ResultCode.INVALID_REQUEST, MediatedBannerAdViewController.request(activity, adapter, null, "1", 320, 50, null).failure);
        // The server's keyword, no custom keywords.
        MediatedBannerAdViewController badSize = MediatedBannerAdViewController.request(activity, adapter, "wpweathk", "1", 320, 100, null);
        assertTrue(badSize.view instanceof AdView);
        assertEquals(ResultCode.INVALID_REQUEST, badSize.failure);
        MediatedBannerAdViewController fill = MediatedBannerAdViewController.request(activity, adapter, null, "1", 320, 50, keyword("wpweathk"));
        waitFor(() -> fill.loaded);
        assertTrue(fill.view instanceof AdView);
        MediatedBannerAdViewController noFill = MediatedBannerAdViewController.request(activity, adapter, null, "1", 320, 50, keyword("nocampaign"));
        waitFor(() -> noFill.failure == ResultCode.UNABLE_TO_FILL);
        server.stop();
        MediatedBannerAdViewController error = MediatedBannerAdViewController.request(activity, adapter, null, "1", 320, 50, keyword("wpweathk"));
        waitFor(() -> error.failure == ResultCode.NETWORK_ERROR);
        // Only the fill and no-fill requests were recorded. The invalid, bad-size and server-down
        // requests add nothing.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void appNexusInterstitialResults() throws Exception {
        String adapter = VWAppNexusCustomEventInterstitial_Android.class.getName();
        MediatedInterstitialAdViewController ad = MediatedInterstitialAdViewController.request(activity, adapter, "wpweathk", "1", null);
        waitFor(() -> ad.loaded);
        ad.show();
        closeInterstitial();
        // After being shown and closed, the interstitial is no longer ready, so each load can be
        // shown once.
        assertFalse(ad.adView.isReady());
        // The server parameter "nocampaign" outweighs the custom keyword "wpweathk", which is why
        // this load ends in no fill.
        MediatedInterstitialAdViewController noFill = MediatedInterstitialAdViewController.request(activity, adapter, "nocampaign", "1", keyword("wpweathk"));
        waitFor(() -> noFill.failure == ResultCode.UNABLE_TO_FILL);
        server.stop();
        MediatedInterstitialAdViewController error = MediatedInterstitialAdViewController.request(activity, adapter, "wpweathk", "1", null);
        waitFor(() -> error.failure == ResultCode.NETWORK_ERROR);
    }

    @Test
    public void inlineAdViewRequestsMediumRectangle() throws Exception {
        InlineAdView inline = new InlineAdView(activity);
        inline.setAdKeyword("wpweathk");
        inline.setOnInlineAdLoadedListener(() -> events.add("inline"));
        inline.requestAd(new AdRequest(null));
        waitFor(() -> events.contains("inline"));
        // InlineAdView asks for a medium rectangle and sends no category, since none was set.
        assertEquals("300x250", server.requests.get(0).get("size"));
        assertNull(server.requests.get(0).get("category"));
    }
}
