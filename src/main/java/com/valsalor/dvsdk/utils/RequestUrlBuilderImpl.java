/*
 * Builds the HTTPS query URLs the SDK sends as measurement events: one bootstrap request first,
 * then event-pixel, visit and viewability reports for each impression. Every build method except
 * buildBootstrapUrl reads the host name and session id from the BootstrapData passed to
 * setBootstrapData, so that call must come first or those methods throw a NullPointerException.
 * The advertising id is shared state filled in later: fetchAdvertising starts an asynchronous
 * lookup when limit-ad-tracking is off, and onFetchAdInfoCompleted stores the result. URLs built
 * before that callback, or with tracking limited, carry no idfa pair. Every URL ends its core
 * section with a random cache buster, and most have all spaces stripped before they are returned.
 */
package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.gps.ClientMetadata;
import com.valsalor.dvsdk.utils.gps.GpsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

/**
 * Implements both the builder interface and the GPS helper listener, so this same instance, passed
 * to fetchAdvertisingInfoAsync, is the one that receives the completion callback and stores the
 * id.
 */
public class RequestUrlBuilderImpl implements RequestUrlBuilder, GpsHelper.GpsHelperListener {

    /**
     * Source of the app label, package name and display metrics, and the context handed to
     * GpsHelper and ClientMetadata.
     */
    private Context context;
    /**
     * Stays null until onFetchAdInfoCompleted runs. Every builder checks it for null and empty
     * before adding idfa, so a missing id drops the pair instead of sending an empty value.
     */
    private String advertisingId;
    /**
     * Supplies the host name and session id for every builder except buildBootstrapUrl, and stays
     * null until setBootstrapData is called.
     */
    private BootstrapData bootstrapData;

    private static final String PROTOCOL_TO_USE = "https://";
    /**
     * Each URL_ constant holds a query key with its leading separator, so appending one and then a
     * value adds a whole pair. Only URL_ApiKey and URL_IMPID start with '?', because they open the
     * query string right after the path.
     */
    private static final String URL_ApiKey = "?apikey=";
    private static final String URL_IMPID = "?impid=";
    private static final String URL_NAID = "&naid=";
    private static final String URL_NAN = "&nan=";
    private static final String URL_ABC = "&abc=";
    private static final String URL_DSV = "&dsv=";
    private static final String URL_ISBXDMS = "&isbxdms=";
    private static final String URL_ISMMS = "&ismms=";
    private static final String URL_ISAVMMS = "&isavmms=";
    private static final String URL_TAGTYPE = "&tagtype=";
    private static final String URL_DVTAGVER = "&dvtagver=";
    private static final String URL_IDFA = "&idfa=";
    private static final String URL_CACHEBUSTER = "&cbust=";
    private static final String URL_GEO_LATITUDE = "&la=";
    private static final String URL_GEO_LONGITUDE = "&lo=";
    private static final String URL_UID = "&uid=";
    private static final String URL_CTX = "&ctx=";
    private static final String URL_SID = "&sid=";
    private static final String URL_CMP = "&cmp=";
    private static final String URL_PLC = "&plc=";
    private static final String URL_DT = "&dt=";

    private static final String URL_AVMIN = "&avmin=";
    private static final String URL_AVMAX = "&avmax=";

    private static final String URL_VIEWABLE_PORTRAIT_ACCUMULATION = "&vmsp=";
    private static final String URL_VIEWABLE_LANDSCAPE_ACCUMULATION = "&vmsl=";
    private static final String URL_TOTAL_PORTRAIT_ACCUMULATION = "&tmsp=";
    private static final String URL_TOTAL_LANDSCAPE_ACCUMULATION = "&tmsl=";
    private static final String URL_SESSID = "&sessid=";
    private static final String URL_WINDOW_NAME = "&winname=";
    private static final String URL_COMPIMPID = "&compImpId=";

    private static final String URL_VPWDTH = "&vpwdth=";
    private static final String URL_VPHGT = "&vphgt=";
    private static final String URL_ADWDTH = "&adwdth=";
    private static final String URL_ADHGT = "&adhgt=";
    private static final String URL_ADSRV = "&adsrv=";
    private static final String URL_ADID = "&adid=";
    private static final String URL_NAPR = "&napr=";
    private static final String URL_AWVU = "&awvu=";
    private static final String URL_NAPT = "&napt=";
    private static final String URL_ISHEMS = "&ishems=";
    private static final String URL_ISPVMS = "&ispvms=";
    private static final String URL_ISDVVID = "&isdvvid=";
    private static final String URL_DWVS = "&dwvs=";
    private static final String URL_ISIABVMS = "&isiabvms=";

    private static final String URL_q1IABVMS = "&q1iabvms=";
    private static final String URL_q2IABVMS = "&q2iabvms=";
    private static final String URL_q3IABVMS = "&q3iabvms=";
    private static final String URL_q4IABVMS = "&q4iabvms=";

    private static final String URL_ISNFIABVMS = "&isnsiabvms=";
    private static final String URL_VIT = "&vit=";
    private static final String URL_JSE = "&jse=";
    private static final String URL_IMPRESSION_ORIGIN = "&origin=";

    private static final String URL_VIEWABILITY_INTEGRATION = "&vit=";


    /**
     * Only the context is set here. The advertising id and bootstrap data start null and arrive
     * through later calls.
     */
    public RequestUrlBuilderImpl(Context context){
        this.context = context;
    }


    @Override
    public String buildBootstrapUrl(String apiKey) {

        int stringId = context.getApplicationInfo().labelRes;
        // A label given as a literal string has no resource id (0), so the fallback name is used.
        String applicationName = stringId == 0 ? null : context.getString(stringId);
        if(applicationName == null ){
            applicationName = "unk";
        }

        String applicationPackage = context.getPackageName();
        StringBuilder sb = new StringBuilder();

        // Uses a fixed host rather than bootstrapData, because this request is made before any
        // bootstrap data exists.
        sb.append(PROTOCOL_TO_USE + "tps.measurement.example/mobinit.json");
        // The api key is appended as given, without encoding.
        sb.append(URL_ApiKey).append(apiKey);

        // The package name is sent twice, as naid here and again as abc below.
        sb.append(URL_NAID).append(applicationPackage);

        try {
            // URLEncoder writes spaces as '+', so "My App" is sent as "My+App" and the space
            // removal at the end leaves it intact.
            sb.append(URL_NAN).append(URLEncoder.encode(applicationName, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("DVSDK", "Unsupported url: ", e);
        }

        sb.append(URL_ABC).append(applicationPackage);
        sb.append(URL_DSV).append("1.581");

        // Present only after the asynchronous lookup has completed with a non-empty id.
        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        // nextInt covers the whole int range, so the cache buster can be negative, e.g.
        // "&cbust=-1482031".
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        String url = sb.toString();
        // Removes every space from the finished URL, including any inside the raw api key.
        return url.replace(" ", "");
    }

    /**
     * Reports an impression's time buckets. All entries but the last go out as b0, b1, … with
     * zeros included, their sum goes out as isbxdms, and the last entry goes out as napt. Example:
     * {100, 0, 200, 50} gives "&b0=100&b1=0&b2=200&isbxdms=300&napt=50". A one-entry array sends
     * isbxdms=0 and that entry as napt. An empty array throws ArrayIndexOutOfBoundsException at
     * the napt line.
     */
    @Override
    public String buildBucketsUrl(String impressionId,
                                  long ismms,
                                  long[] bucketsArray,
                                  double longitude,
                                  double latitude,
                                  long vmsp,
                                  long vmsl,
                                  long tmsp,
                                  long tmsl) {

        StringBuilder sb = new StringBuilder();

        // The host comes from bootstrap data, so setBootstrapData must already have been called.
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");

        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        sb.append(URL_DSV).append("1.581");
        sb.append(URL_ISMMS).append(ismms);
        sb.append(URL_VIT + "4");

        long isbxdms = 0;
        int i;
        // The upper bound stops one short, keeping the last entry out of both the b pairs and the
        // sum.
        for (i = 0; i < bucketsArray.length - 1; i++) {
            sb.append("&b").append(i).append("=").append(bucketsArray[i]);
            isbxdms += bucketsArray[i];
        }
        sb.append(URL_ISBXDMS).append(isbxdms);
        sb.append(URL_NAPT).append(bucketsArray[bucketsArray.length - 1]);


        if (advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        // Appends lo and la only when both coordinates are nonzero.
        addLocationData(longitude, latitude, sb);

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        // The four accumulated totals (viewable and total, in portrait and landscape) go last, in
        // the fixed order vmsp, vmsl, tmsp, tmsl.
        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsp);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsl);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsp);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsl);


        String url = sb.toString();
        return url.replace(" ", "");

    }

    /**
     * impid is optional here. napr is appended as given without encoding, so the final space
     * removal turns "load failed" into "loadfailed".
     */
    @Override
    public String buildErrorUrl(String impid, long ishems, String napr, double longitude, double latitude) {
        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");
        // sessid opens the query string here, since impid may be left out.
        sb.append("?sessid=").append(this.bootstrapData.getSessionId());

        // A null impid drops the pair, but an empty string still adds "&impid=".
        if (impid != null) {
            sb.append("&impid=").append(impid);
        }
        sb.append(URL_DSV).append("1.581");
        sb.append(URL_ISHEMS).append(ishems);
        sb.append(URL_NAPR).append(napr);

        if (advertisingId != null && !this.advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());
        addLocationData(longitude, latitude, sb);
        return sb.toString().replace(" ", "");
    }

    /**
     * Reports the measured sizes of an impression. The viewport is sent in density-independent
     * units and the ad size as the floats the caller passes in.
     */
    @Override
    public String buildMeasuredUrl(String impid, float adw, float adh,
                                   String awvu, long ismms, double longitude, double latitude,
                                   long vmsp, long vmsl, long tmsp, long tmsl) {
        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");

        sb.append(URL_IMPID).append(impid);
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        sb.append(URL_DSV).append("1.581");

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Pixels divided by density. Example: 1080 x 1920 px at density 3.0 gives vpwdth=360.0 and
        // vphgt=640.0, and the float append keeps the ".0".
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        sb.append(URL_VPWDTH).append(dpWidth);
        sb.append(URL_VPHGT).append(dpHeight);

        sb.append(URL_ADWDTH).append(adw);
        sb.append(URL_ADHGT).append(adh);

        sb.append(URL_ISMMS).append(ismms);

        if (advertisingId != null && !this.advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        addLocationData(longitude, latitude, sb);

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsp);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsl);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsp);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsl);

        sb.append(URL_VIT + "4");

        // awvu follows a bare '&', so the caller must supply ready-made key=value text. It is not
        // encoded here.
        if(awvu != null && !awvu.isEmpty()){
            sb.append("&").append(awvu);
        }

        return sb.toString().replace(" ", "");
    }

    /**
     * Mute, pause and start send the same set of pairs (impid, sessid, dsv, location, vit,
     * optional awvu, cbust and the four totals) and differ only in the order they are appended.
     */
    @Override
    public String buildMuteUrl(String impressionId, String awvu,
                               double longitude, double latitude,
                               long vmsp, long vmsl, long tmsp, long tmsl) {
        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");

        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        sb.append(URL_DSV).append("1.581");
        addLocationData(longitude, latitude, sb);

        // Skipped when null or empty, so no dangling '&' is added.
        if (awvu != null && !awvu.isEmpty()) {
            sb.append("&").append(awvu);
        }

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsp);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsl);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsp);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsl);

        sb.append(URL_VIT + "4");

        return sb.toString().replace(" ", "");
    }

    /**
     * Pause event. Its pairs match buildMuteUrl and buildStartUrl, with vit placed before awvu.
     */
    @Override
    public String buildPauseUrl(String impressionId, String awvu,
                                double longitude, double latitude,
                                long vmsp, long vmsl, long tmsp, long tmsl) {

        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");

        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        sb.append(URL_DSV).append("1.581");
        addLocationData(longitude, latitude, sb);
        sb.append(URL_VIT + "4");

        // The same optional awvu rule as in the other event builders: raw key=value text after a
        // bare '&'.
        if (awvu != null && !awvu.isEmpty()) {
            sb.append("&").append(awvu);
        }
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsp);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsl);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsp);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsl);

        return sb.toString().replace(" ", "");
    }

    /**
     * Start event. It is appended in the same order as buildPauseUrl.
     */
    @Override
    public String buildStartUrl(String impressionId, String awvu,
                                double longitude, double latitude,
                                long vmsp, long vmsl, long tmsp, long tmsl) {

        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");

        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        sb.append(URL_DSV).append("1.581");
        addLocationData(longitude, latitude, sb);
        sb.append(URL_VIT + "4");

        if (awvu != null && !awvu.isEmpty()) {
            sb.append("&").append(awvu);
        }

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsp);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsl);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsp);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsl);

        return sb.toString().replace(" ", "");
    }

    /**
     * Sync event. It sends no accumulated totals, and compImpId is added only when non-null and
     * non-empty.
     */
    @Override
    public String buildSyncUrl(String impressionId, String compImpId, double longitude, double latitude) {

        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE)
                .append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");

        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        sb.append(URL_DSV).append("1.581");
        sb.append(URL_VIT + "4");

        if (this.advertisingId != null && !advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        // An empty compImpId is treated like null, so no "&compImpId=" pair appears without a
        // value.
        if (compImpId != null && !compImpId.isEmpty()) {
            sb.append(URL_COMPIMPID).append(compImpId);
        }

        addLocationData(longitude, latitude, sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());
        return sb.toString().replace(" ", "");
    }

    /**
     * Video variant of buildBucketsUrl. Bucket keys are prefixed with the quartile, zero buckets
     * are left out, and an audio bucket is added.
     */
    @Override
    public String buildVideoBucketsUrl(String impressionId, int creativeQuartile, long ismms, long[] bucketsArray, long audioBucket, String awvu,
                                       double longitude, double latitude,
                                       long vmsp, long vmsl, long tmsp, long tmsl) {

        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");

        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        sb.append(URL_DSV).append("1.581");
        sb.append(URL_ISMMS).append(ismms);
        // isavmms carries the same ismms value as the pair just before it.
        sb.append(URL_ISAVMMS).append(ismms);
        sb.append(URL_VIT + "4");

        if (awvu != null && !awvu.isEmpty()) {
            sb.append("&").append(awvu);
        }

        long isbxdms = 0;
        // Bucket keys carry the quartile number, and zero buckets are skipped. Example: quartile 2
        // with {0, 40, 10} gives "&q2b1=40&q2ad=<audioBucket>&isbxdms=40&napt=10". The last entry is
        // again napt and excluded from the sum, and an empty array fails the same way as in
        // buildBucketsUrl.
        String quartileUrlPrefix = "q" + creativeQuartile;

        for (int i = 0; i < bucketsArray.length - 1; i++) {
            if (bucketsArray[i] != 0) {
                sb.append("&").append(quartileUrlPrefix).append("b").append(i).append("=").append(bucketsArray[i]);
                isbxdms += bucketsArray[i];
            }
        }

        // Always sent, even when the audio bucket is zero, e.g. "&q2ad=0" for quartile 2.
        sb.append("&").append(quartileUrlPrefix).append("ad=").append(audioBucket);
        sb.append(URL_ISBXDMS).append(isbxdms);
        sb.append(URL_NAPT).append(bucketsArray[bucketsArray.length - 1]);

        if (this.advertisingId != null && !this.advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        addLocationData(longitude, latitude, sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsp);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsl);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsp);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsl);

        return sb.toString().replace(" ", "");
    }

    /**
     * Viewability report for one quartile. It is built like buildViewedUrl and adds one
     * quartile-specific copy of the elapsed time.
     */
    @Override
    public String buildViewedQuartileUrl(String impressionId, long startTime, long ismms,
                                         double longitude, double latitude,
                                         long vmsp, long vmsl, long tmsp, long tmsl,
                                         boolean isNative,
                                         ViewabilityThread.QuartileEnum quartile) {

        // Elapsed milliseconds since startTime. abs keeps the value non-negative, so a startTime
        // 300 ms in the future still gives 300.
        long diff = Math.abs(System.currentTimeMillis() - startTime);

        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");

        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        sb.append(URL_DSV).append("1.581");
        // ispvms carries the isNative flag as "true" or "false", while ismms below carries the
        // measured time.
        sb.append(URL_ISPVMS).append(isNative);
        sb.append(URL_VIT + "4");
        // isiabvms is the elapsed time computed above, while ismms is the caller's measured value.
        // The two can differ.
        sb.append(URL_ISIABVMS).append(diff);
        sb.append(URL_ISMMS).append(ismms);

        if (this.advertisingId != null && !this.advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        addLocationData(longitude, latitude, sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsp);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsl);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsp);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsl);

        // Repeats diff under the matching quartile key, e.g. SecondQuartile adds
        // "&q2iabvms=<diff>". Any other enum value adds nothing.
        switch (quartile) {
            case FirstQuartile:
                sb.append(URL_q1IABVMS).append(diff);
                break;

            case SecondQuartile:
                sb.append(URL_q2IABVMS).append(diff);
                break;

            case ThirdQuartile:
                sb.append(URL_q3IABVMS).append(diff);
                break;

            case ForthQuartile:
                sb.append(URL_q4IABVMS).append(diff);
                break;

            default:
                break;
        }

        return sb.toString();
    }

    /**
     * Viewed report. It has the same pairs and order as buildViewedQuartileUrl up to the four
     * totals, with no quartile key, and is returned with spaces removed.
     */
    @Override
    public String buildViewedUrl(String impressionId, long startTime, long ismms,
                                 double longitude, double latitude,
                                 long vmsp, long vmsl, long tmsp, long tmsl,
                                 boolean isNative) {
        // Measured at call time, so the same startTime gives a larger value on each later call.
        long diff = Math.abs(System.currentTimeMillis() - startTime);

        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/event.gif");

        sb.append(URL_IMPID).append(impressionId);
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        sb.append(URL_DSV).append("1.581");

        // isNative is appended as a boolean, so the value is the text "true" or "false".
        sb.append(URL_ISPVMS).append(isNative);
        sb.append(URL_VIT + "4");

        sb.append(URL_ISIABVMS).append(diff);
        sb.append(URL_ISMMS).append(ismms);

        if (this.advertisingId != null && !this.advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        addLocationData(longitude, latitude, sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        sb.append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(vmsp);
        sb.append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(vmsl);
        sb.append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(tmsp);
        sb.append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(tmsl);

        return sb.toString().replace(" ", "");
    }

    /**
     * Visit report sent to the bootstrap host. It repeats the app name and package pairs of the
     * bootstrap request and adds navigation and window details.
     */
    @Override
    public String buildVisitUrl(String apiKey, String navigationUrl, String winName, int dwvs, boolean jseSucceeded, double longitude, double latitude, String awvu) {

        int stringId = this.context.getApplicationInfo().labelRes;
        String applicationName = stringId == 0 ? null : this.context.getString(stringId);
        if (applicationName == null) {
            applicationName = "unk";
        }

        String applicationPackage = this.context.getPackageName();
        StringBuilder sb = new StringBuilder();
        // Unlike buildBootstrapUrl, the host comes from bootstrap data, and apikey opens the query
        // string after the path.
        sb.append(PROTOCOL_TO_USE).append(this.bootstrapData.getTpsDnsName());
        sb.append("/mobVisit.json");
        sb.append(URL_ApiKey).append(apiKey);
        try {
            sb.append(URL_NAN).append(URLEncoder.encode(applicationName, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("DVSDK", "Unsupported url: ", e);
        }

        sb.append(URL_NAID).append(applicationPackage);
        sb.append(URL_ABC).append(applicationPackage);
        sb.append(URL_DSV).append("1.581");
        sb.append(URL_SESSID).append(this.bootstrapData.getSessionId());
        // navigationUrl is URL-encoded, so its own query string stays inside awvu.
        sb.append(URL_AWVU).append(Uri.encode(navigationUrl));
        sb.append(URL_DWVS).append(dwvs);
        sb.append(URL_VIT + "4");

        // A null winName drops the pair. A non-null value is appended unencoded, and an empty one
        // gives "&winname=".
        if (winName != null) {
            sb.append(URL_WINDOW_NAME).append(winName);
        }

        // The pair is added only on failure, so any jse pair sent always reads "false".
        if (!jseSucceeded) {
            sb.append(URL_JSE).append(jseSucceeded);
        }

        if (this.advertisingId != null && !this.advertisingId.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        addLocationData(longitude, latitude, sb);

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        // This awvu parameter is raw key=value text and is separate from the encoded navigation
        // URL sent under the awvu key above.
        if (awvu != null && !awvu.isEmpty()) {
            sb.append("&").append(awvu);
        }

        sb.append(URL_IMPRESSION_ORIGIN).append("2");

        String url = sb.toString();
        return url.replace(" ", "");
    }

    /**
     * When limit-ad-tracking is on, no lookup starts and advertisingId stays null, so every URL
     * omits idfa. Otherwise the id arrives later through onFetchAdInfoCompleted.
     */
    @Override
    public void fetchAdvertising() {
        boolean isLimitAdTrackingEnabled = GpsHelper.isLimitAdTrackingEnabled(this.context);
        if (!isLimitAdTrackingEnabled) {
            GpsHelper.fetchAdvertisingInfoAsync(this.context, this);
        }
    }
    @Override
    public void onFetchAdInfoCompleted() {
        // Reads the id the helper has stored in the ClientMetadata singleton. A null or empty
        // result still leaves idfa out, because of the checks in each builder.
        this.advertisingId = ClientMetadata.getInstance(this.context).getDeviceId();
    }


    /**
     * Skips both pairs unless both coordinates are nonzero, so an exact 0.0 in either one, as on
     * the equator or prime meridian, sends no location. Example: (-122.084, 37.422) appends
     * "&lo=-122.084&la=37.422", since URLEncoder leaves '-' and '.' unchanged. If encoding throws,
     * pairs already written stay and the rest is skipped.
     */
    private void addLocationData(double longitude, double latitude, StringBuilder sb) {
        if (latitude != 0.0 && longitude != 0.0) {
            try {
                // the first coordinate is sent as "lo", the second as "la"
                sb.append(URL_GEO_LONGITUDE).append(URLEncoder.encode(String.valueOf(longitude), "utf-8"));
                sb.append(URL_GEO_LATITUDE).append(URLEncoder.encode(String.valueOf(latitude), "utf-8"));
            } catch (Exception e) {
                // Do nothing
            }
        }
    }


    /**
     * A later call replaces the host and session id used by every URL built afterwards. Passing
     * null makes those builders throw again.
     */
    @Override
    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }
}
