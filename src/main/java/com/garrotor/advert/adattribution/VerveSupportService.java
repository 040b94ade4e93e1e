/*
 * Runs the ad SDK's background work as a sticky Android service: it keeps a configuration (saved,
 * default or fetched), builds location, event reporting, beacon, Swirl and Elnotec components from
 * it, and carries out commands sent by intent. Startup goes onCreate, then initialize, then an
 * advertising id fetch, then createComponents, then refreshConfig. Each configuration response
 * passes through handleConfigResponse, which on success pushes the new configuration into the live
 * components through reinitializeConfig and then schedules the next configuration alarm. An intent
 * command is acted on only when its "sign" extra is in allowedSigns and only after a
 * start_support_service action has set the static running flag. Package-private fields and methods
 * are shared with helper callbacks and receivers that are handed this service.
 */
package com.garrotor.advert.adattribution;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elnotec.sdk.IBeaconScanListener;
import com.elnotec.sdk.ELNOTECEngine;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveHandler;
import com.garrotor.advert.config.AdConfiguration;
import com.garrotor.advert.config.ConfigurationRequest;
import com.garrotor.advert.config.ConfigurationResponse;
import com.garrotor.advert.config.SwirlConfig;
import com.garrotor.advert.config.ElnotecSettings;
import com.garrotor.advert.config.ViewabilityConfig;
import com.garrotor.advert.location.LocationController;
import com.garrotor.advert.permissions.LocationPermission;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.tracking.AdTrackingInfo;
import com.garrotor.advert.tracking.EventReporter;
import com.garrotor.advert.internal.AppSettings;
import com.garrotor.advert.util.CommandDispatcher;
import com.garrotor.advert.internal.DebugLog;

import java.util.ArrayList;

/**
 * Background service that manages the configuration, location, beacon and event reporting components of the SDK.
 */
public final class VerveSupportService extends Service {
	public static final String PARTNER_KEYWORD = "verve_sdk_partner_keyword";
	/**
	 * Action names compared against incoming intents in handleCommand; several of them also serve
	 * as the keys that saveWakePrefs writes.
	 */
	public static final String ACTION_START_SUPPORT_SERVICE = "start_support_service";
	public static final String ACTION_STOP_SERVICE = "stop_service";
	public static final String ACTION_REINIT_ADV_ATTRIBUTION = "reinit_adv_attribution";
	public static final String ACTION_START_COLLECT = "start_collect";
	public static final String ACTION_START_DELIVER = "start_deliver";
	public static final String ACTION_START_LOCATION_REQUEST = "start_location_request";
	public static final String ACTION_START_SWIRL = "start_swirl";
	public static final String ACTION_REQUEST_CONFIGURATION = "request_configuration";
	public static final String ACTION_GEOFENCE_DISPATCH_EVENTS_REQUEST = "geofence_dispatch_events_request";
	public static final String ACTION_GEOFENCE_REQUEST = "geofence_request";
	public static final String ACTION_GEOFENCE_SORT_REQUEST = "geofence_sort_request";
	public static final String ACTION_GEOFENCE_QUERY_REQUEST = "geofence_query_request";
	public static final String COLLECT_NAME = "collect_name";
	public static final int REQUEST_STORAGE_PERMISSIONS_DEVICEUTILS_CODE = 60001;
	public static final int REQUEST_STORAGE_PERMISSIONS_MRAID_CODE = 60002;
	public static final int REQUEST_STORAGE_PERMISSIONS_SHARE_CODE = 60003;
	/**
	 * Static, so isRunning reports it without a service instance; it becomes true only in
	 * handleCommand on a start action and is reset to false by initialize and onDestroy.
	 */
	private static boolean running = false;
	/**
	 * The value -1 means unset; getLocationAccuracyLimit prefers this configuration value over
	 * settingsAccuracyLimit.
	 */
	private static int configAccuracyLimit = -1;
	private static int settingsAccuracyLimit = -1;
	/**
	 * When true, moving the app to the background schedules a RetryTask 30 seconds later.
	 */
	boolean retryPending;
	ConfigurationRequest configRequest;
	/**
	 * String form of the last AdTrackingInfo seen; onAdTrackingChanged compares against it so that
	 * unchanged info is ignored.
	 */
	String adTrackingKey;
	/**
	 * Set before an advertising id fetch starts; while it stays true, fetchAdvertisingId starts no
	 * further fetch.
	 */
	boolean fetchingAdId;
	/**
	 * Starts as true, so components are created in background mode; setAppInBackground acts only
	 * when the value actually changes.
	 */
	boolean appInBackground = true;
	/**
	 * Set once the location permission prompt has been requested, so later foreground switches
	 * skip the prompt while it stays true.
	 */
	boolean permissionPrompted;
	long lastPermissionPromptTime;
	boolean sdkEnabled;
	@SuppressWarnings("FieldCanBeLocal")
	private RepeatTask repeatTask;
	EventReporter eventReporter;
	@SuppressWarnings("FieldCanBeLocal")
	private PendingIntent configAlarm;
	@SuppressWarnings("FieldCanBeLocal")
	private AdConfiguration config;
	private String partnerKeyword;
	private String diagnosticsEndpoint;
	/**
	 * "0" marks no foreground session; updateSessionId replaces it with epoch seconds, and
	 * clearSessionId restores "0".
	 */
	private String sessionId = "0";
	private boolean debugMode;
	/**
	 * Set by a debug bind or a managed keyword override; it gates the permission-driven beacon
	 * setup in onPermissionChanged and updateBeaconScanner.
	 */
	private boolean keywordOverridden;
	/**
	 * True only after onPermissionChanged ran with no saved configuration; a saved configuration
	 * or a successful response clears it.
	 */
	private boolean configFresh;
	@SuppressWarnings("FieldCanBeLocal")
	private BroadcastReceiver permissionReceiver;
	VerveHandler handler;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean adTrackingLimited;
	private ProviderChangeReceiver providerReceiver;
	LocationController locationController;
	private BeaconScanner beaconScanner;
	ElnotecScanner elnotecScanner;
	private SwirlTracker swirlTracker;
	/**
	 * Canonical class names accepted as the "sign" extra of command intents; handleCommand ignores
	 * any intent whose sign is not listed, and overridePartnerKeyword can add entries.
	 */
	private final ArrayList<String> allowedSigns = new ArrayList<String>();

	/**
	 * Returns AppStateBinder for the SDK's own binding and a debug binder for a debug binding; any
	 * other intent gets null, so the bind yields no binder. A debug bind also switches on
	 * debugMode, which makes fetchConfiguration skip network requests from then on.
	 */
	@Override
	public final IBinder onBind(final Intent intent) {
		IBinder result = null;

		if (intent.getBooleanExtra("VerveAdSDK", false)) {
			result = new AppStateBinder(this);
		}
		else if (intent.getBooleanExtra("debugmode", false)) {
			keywordOverridden = true;
			debugMode = true;

			result = new DebugServiceBinder(this);
		}

		return result;
	}

	@SuppressWarnings("UnKnown")
	@Override
	public final void onCreate() {
		super.onCreate();

		AdLogger.info("VerveSupportService: onCreate");

		// Add allowed components.
		allowedSigns.add(AlarmScheduler.class.getCanonicalName());
		allowedSigns.add(VerveSupportReceiver.class.getCanonicalName());
		allowedSigns.add(AdView.class.getCanonicalName());
		allowedSigns.add(VerveAdSDK.class.getCanonicalName());
		allowedSigns.add(CommandDispatcher.class.getCanonicalName());

		// Read once here; canScanBeacons uses this stored value, so a later change to the setting
		// has no effect until the service is created again.
		sdkEnabled = AppSettings.isSdkEnabled(this);

		try {
			// Getting instance means that sdk already has been initialized
			VerveAdSDK.instance();
			initialize();
		}
		catch (Exception exc) {
			// Automatically initialize sdk if possible
			if (VerveAdSDK.isInitialized(this)) {
				Log.d("VerveAdSDK", "VerveSupportService - performing auto initialization...");

				// Reinitializes with the stored partner keyword and on/off flag; initialize runs
				// only once the listener reports completion. If the SDK was never initialized, no
				// component is created here.
				VerveAdSDK.initialize(getApplication(), SupportServiceUtils.getPartnerKeyword(this), VerveAdSDK.isOn(this) ? 1 : 0, new VerveAdSDK.InitializationListener() {
					@Override
					public void onInitialized(VerveAdSDK ad_sdk) {
						initialize();
					}
				});
			}
		}
	}

	@SuppressWarnings("UnKnown")
	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		// After a sticky restart the intent is null; handleCommand substitutes a start action, but
		// that intent has no sign extra, so the command is ignored.
		handleCommand(intent);

		return START_STICKY;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		AdLogger.info("VerveSupportService - destroyed");

		// Cleared first so isRunning reports false while the components are torn down.
		running = false;

		unregisterProviderReceiver();
		unregisterPermissionReceiver();
		cancelRepeatTask();
		if (configRequest != null) {
			configRequest.cancel();
			configRequest = null;
		}

		if (locationController != null) {
			locationController.stop();
			locationController = null;
		}

		if (eventReporter != null) {
			eventReporter.stop();
			eventReporter = null;
		}

		if (beaconScanner != null) {
			beaconScanner.setActive(false);
			beaconScanner = null;
		}

		if (swirlTracker != null) {
			swirlTracker.stop(getApplication());
			swirlTracker = null;
		}

		if (elnotecScanner != null) {
			elnotecScanner.stop();
			elnotecScanner = null;
		}

		// Notifies in-process listeners that attribution has stopped after every component has
		// been released.
		SupportServiceUtils.sendLocalBroadcast(getApplicationContext(), "ADV_ATTRIBUTION_DISABLED");
	}

	/**
	 * Gets the location accuracy limit.
	 *
	 * @return The accuracy limit from the configuration, else the one from the settings, or -1 if none has been set.
	 */
	public static int getLocationAccuracyLimit() {
		// The configuration limit wins whenever it is set: config 50 and settings 100 give 50;
		// config -1 and settings 100 give 100; both -1 give -1.
		return configAccuracyLimit >= 0 || settingsAccuracyLimit >= 0 ? configAccuracyLimit >= 0 ? configAccuracyLimit : (settingsAccuracyLimit >= 0 ? settingsAccuracyLimit : -1) : -1;
	}

	/**
	 * Returns the diagnostic configuration endpoint from the preferences.
	 *
	 * @return A string with the endpoint or null
	 */
	public final String getDiagnosticsConfigEndpoint() {
		return getSharedPreferences("Admin", MODE_PRIVATE).getString("Admin_AdminDiagnosticsEndpoint", null);
	}

	public final String getSessionId() {
		return sessionId;
	}

	final boolean canScanBeacons() {
		// Combines the SDK-enabled flag read in onCreate with the location permission as it stands
		// at the time of the call.
		return sdkEnabled && PermissionUtils.locationAllowed(this);
	}

	@SuppressLint("ApplySharedPref")
	private static AdConfiguration loadConfig(final Context context) {
		AdConfiguration result = null;
		String keyword = SupportServiceUtils.getPartnerKeyword(context);

		if (ConfigurationRequest.hasSavedConfig(context)) {
			result = new ConfigurationRequest(keyword).loadSaved(context);

			if (result == null) {
				context.getSharedPreferences("ConfigurationRequest.Settings", Context.MODE_PRIVATE).edit()
				       .remove("ConfigurationRequest.Settings").commit();
			}
		}

		if (result == null) {
			result = new ConfigurationRequest(keyword).createDefault();
		}

		return result;
	}

	/**
	 * Replaces the cached configuration and rewrites the viewability and wake preference files
	 * from it.
	 */
	private void setConfig(final AdConfiguration config) {
		this.config = config;

		applyConfig(config);
	}

	private void applyConfig(final AdConfiguration config) {
		saveViewabilityPrefs(config);
		saveWakePrefs(config);
	}

	/**
	 * Loads lazily on first use and writes the preferences once for the loaded configuration;
	 * later calls return the cached object until setConfig replaces it.
	 */
	private AdConfiguration getConfig(final Context context) {
		if (config == null) {
			config = loadConfig(context);

			applyConfig(config);
		}

		return config;
	}

	final void initialize() {
		// When the SDK is switched off the service stops itself and creates no components.
		if (VerveAdSDK.isOn(this)) {
			final boolean playServicesUpdateRequired = SupportServiceUtils.isPlayServicesUpdateRequired(this);

			if (playServicesUpdateRequired) {
				// The toast is posted to the main looper because initialize can run from an
				// initialization callback rather than the main thread.
				Handler handler = new Handler(getApplicationContext().getMainLooper());

				handler.post(new Runnable() {
					@SuppressWarnings("all")
					@Override
					public void run() {
						Toast.makeText(VerveSupportService.this, "Please update your google play services!", Toast.LENGTH_SHORT).show();
					}
				});
			}
			registerPermissionReceiver();

			diagnosticsEndpoint = getDiagnosticsConfigEndpoint();
			// Clears the running flag, so commands are dropped until a later start_support_service
			// action sets it again.
			running = false;
			settingsAccuracyLimit = AppSettings.getInt(this, "verve_sdk_location_accuracy_limit", -1);
			partnerKeyword = SupportServiceUtils.getPartnerKeyword(this);

			AdLogger.info("VerveSupportService - Partner keyword: " + partnerKeyword);

			// The order inside the callback matters: components must exist before refreshConfig,
			// because a successful response goes through reinitializeConfig, which updates the
			// components that already exist.
			new AdvertisingIdFetcher().fetch(this, new AdvertisingIdFetcher.FetchCallback() {
				@Override
				public void onFetched(final AdTrackingInfo info) {
					adTrackingKey = info.toString();
					createComponents(info);
					refreshConfig();
				}
			});
		}
		else {
			stopSelf();
		}
	}

	/**
	 * Builds every component from the saved or default configuration. The beacon scanner is
	 * created before Elnotec so that startElnotec can hand it the scanner's listener, and the
	 * forced updateAdTrackingState then settles the scanner and Swirl state for the current
	 * permissions.
	 */
	private void createComponents(final AdTrackingInfo info) {
		boolean limited = info.limited;

		AdLogger.info("VerveSupportService - create components. Is LAT enabled: " + limited);

		Context context = getApplicationContext();
		AdConfiguration config = getConfig(this);

		// Stored statically so getLocationAccuracyLimit can read it without a service instance.
		configAccuracyLimit = config.getLocationConfig().getAccuracyLimit();

		if (!limited && canScanBeacons()) {
			beaconScanner = new BeaconScanner(context, config.getBeaconConfig().isScanEnabled(), config.getBeaconConfig().isReportEnabled(), config.getBeaconConfig());
		}

		locationController = new LocationController(getApplicationContext(), config.getLocationConfig(), config.getBatteryConfig().getThresholds());
		// The service may already be in the foreground by now, so the controller takes the current
		// flag rather than a default.
		locationController.setInBackground(appInBackground);

		if (beaconScanner != null) {
			beaconScanner.dispatch(ACTION_START_SUPPORT_SERVICE, 0);
		}

		eventReporter = new EventReporter(context, info, config, appInBackground);
		// The reporter starts with the current session id, which is "0" until the app comes to the
		// foreground.
		eventReporter.setSessionId(sessionId);

		locationController.setEventReporter(eventReporter);

		if (SwirlTracker.isAvailable(this)) {
			swirlTracker = new SwirlTracker(this, info, partnerKeyword);
		}

		startElnotec(config.getElnotecSettings(), info.advertisingId);

		updateAdTrackingState(info, true);
		registerProviderReceiver();
	}

	private void updateAdTrackingState(final AdTrackingInfo info, final boolean force) {
		// adTrackingLimited stores the limited value of info, and null info counts as false; a
		// true value keeps the beacon scanner off in updateBeaconScanner.
		boolean limited = info != null && info.limited;

		// Passing force re-evaluates the scanner even when the limited flag has not changed, as
		// createComponents needs.
		if (force || adTrackingLimited != limited) {
			adTrackingLimited = limited;

			updateBeaconScanner(info, canScanBeacons());
		}
	}

	@SuppressLint("ApplySharedPref")
	private void saveViewabilityPrefs(final AdConfiguration config) {
		ViewabilityConfig viewability = config.getViewability();
		SharedPreferences.Editor viewabilityEditor = getSharedPreferences("Configuration.Viewability", Context.MODE_PRIVATE).edit();

		viewabilityEditor.putBoolean("Viewability.Moat", viewability.isMoatEnabled());
		viewabilityEditor.putBoolean("Viewability.IAS", viewability.isIasEnabled());
		viewabilityEditor.putBoolean("Viewability.DV", viewability.isDvEnabled());
		viewabilityEditor.putString("Viewability.DV.Key", viewability.getDvKey());
		viewabilityEditor.commit();
	}

	@SuppressLint("ApplySharedPref")
	private void saveWakePrefs(final AdConfiguration config) {
		SharedPreferences.Editor wakeEditor = getSharedPreferences("Configuration.Wake", Context.MODE_PRIVATE).edit();
		wakeEditor.putBoolean("settings", config.getSettingsConfig().isEnabled());
		wakeEditor.putBoolean("device", config.getDeviceConfig().isEnabled());
		wakeEditor.putBoolean("battery", config.getBatteryConfig().isEnabled());
		wakeEditor.putBoolean("processes", config.getProcessesConfig().isEnabled());
		wakeEditor.putBoolean("heading", config.getHeadingConfig().isEnabled());
		wakeEditor.putBoolean("start_location_request", config.getLocationConfig().isEnabled());
		wakeEditor.putBoolean("start_deliver", config.getDeliverConfig().isEnabled());
		wakeEditor.putBoolean("start_swirl", config.getSwirlConfig().isEnabled());
		wakeEditor.putBoolean("request_configuration", config.getRefreshConfig().isEnabled());
		wakeEditor.putBoolean("geofence_request", config.getBeaconConfig().isEnabled());
		wakeEditor.commit();
	}

	private void startElnotec(final ElnotecSettings elnotecSettings, final String adId) {
		// The listener is null when no beacon scanner exists, and Elnotec is then started without
		// one.
		IBeaconScanListener listener = getBeaconListener();

		// Elnotec starts only when enabled in its settings and a partner keyword is set.
		if (elnotecSettings.isEnabled() && !TextUtils.isEmpty(partnerKeyword)) {
			elnotecScanner = new ElnotecScanner(getApplicationContext());
			elnotecScanner.start(getApplication(), partnerKeyword, adId, elnotecSettings, listener);
		}
	}

	private void registerProviderReceiver() {
		// Listens for system location provider changes; onDestroy unregisters the receiver held in
		// this field.
		providerReceiver = new ProviderChangeReceiver(this);

		registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	}

	private void registerPermissionReceiver() {
		// Runtime permissions exist only from Android M, so older devices register nothing; the
		// null check keeps a second initialize from registering twice. The filter names the
		// broadcast sent through LocalBroadcastManager, so it reaches only in-process receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver == null) {
			permissionReceiver = new PermissionReceiver(this);

			LocalBroadcastManager.getInstance(getApplicationContext())
			        .registerReceiver(permissionReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
		}
	}

	final void refreshConfig() {
		// Request code 0 marks a refresh started by the service itself rather than by a dispatched
		// command.
		fetchConfiguration(0);
	}

	final IBeaconScanListener getBeaconListener() {
		return beaconScanner != null ? beaconScanner.getListener() : null;
	}

	/**
	 * Fetches the advertising id once and passes the result to the callback.
	 */
	final void fetchAdvertisingId() {
		if (!fetchingAdId) {
			fetchingAdId = true;
			new AdvertisingIdFetcher().fetch(getApplicationContext(), new AdIdCallback(this));
		}
	}

	/**
	 * Requests the configuration, or only dispatches the command in debug mode.
	 *
	 * @param requestCode - code of command.
	 */
	private void fetchConfiguration(final int requestCode) {
		// In debug mode no network request is made; the request code is reported as done to
		// CommandDispatcher at once.
		if (debugMode) {
			CommandDispatcher.getInstance().commandDone(requestCode);
		}
		else {
			// Any in-flight request is cancelled first, so only one runs; the new one uses the
			// current keyword and diagnostics endpoint.
			cancelConfigRequest();
			configRequest = new ConfigurationRequest(partnerKeyword, diagnosticsEndpoint);
			configRequest.request(getApplicationContext(), new ConfigurationCallback(this, requestCode), requestCode);
		}
	}

	private void cancelConfigRequest() {
		AdLogger.info("VerveSupportService - cancel configuration request.");

		if (configRequest != null) {
			configRequest.cancel();
			configRequest = null;
		}
	}

	/**
	 * Pushes a newly received configuration into the running components: log level, event
	 * reporter, location controller, beacon scanner, Elnotec and Swirl.
	 */
	final void reinitializeConfig(final AdConfiguration config, final int requestCode) {
		AdLogger.info("VerveSupportService - Reinitializing Configuration");

		if (config.getDebugConfig() != null) {
			int logLevel = config.getDebugConfig().getLogLevel();
			// Log.VERBOSE is 2, so a level of 0 or 1 leaves the current log level unchanged.
			if (logLevel >= Log.VERBOSE) {
				try {
					VerveAdSDK.instance().setLogLevel(logLevel);
				}
				catch (Exception e) {
					AdLogger.error("Cannot set log level: AdSdk is not initialized! ");
				}
			}
		}

		if (eventReporter != null) {
			eventReporter.setConfig(config);
		}

		configAccuracyLimit = config.getLocationConfig().getAccuracyLimit();

		if (locationController != null) {
			locationController.update(config.getLocationConfig(), config.getBatteryConfig().getThresholds());
		}

		AdTrackingInfo adTrackingInfo = AdvertisingIdFetcher.getCached(getApplicationContext());
		boolean adTrackingLimited = adTrackingInfo.limited;
		boolean permissionAllowed = canScanBeacons();

		// The scanner is dropped when tracking is limited or permission is missing, updated when
		// it already exists, and created and started when allowed but absent.
		if (beaconScanner != null) {
			if (adTrackingLimited || !permissionAllowed) {
				beaconScanner.setActive(false);
				beaconScanner = null;
			}
			else {
				beaconScanner.update(config.getBeaconConfig(), requestCode);
			}
		}
		else if (!adTrackingLimited && permissionAllowed) {
			beaconScanner = new BeaconScanner(getApplicationContext(), config.getBeaconConfig().isScanEnabled(), config.getBeaconConfig().isReportEnabled(), config.getBeaconConfig());
			beaconScanner.dispatch(ACTION_START_SUPPORT_SERVICE, 0);
		}

		// An empty advertising id is passed to Elnotec as null.
		updateElnotec(config.getElnotecSettings(), TextUtils.isEmpty(adTrackingInfo.advertisingId) ? null : adTrackingInfo.advertisingId);

		// The permission result decides which Swirl tracking call is made.
		dispatchLocation(config.getSwirlConfig(), adTrackingInfo, permissionAllowed);
	}

	/**
	 * Sets the endpoint for the diagnostic configuration.
	 *
	 * @param endpoint The endpoint to read the diagnostic configuration from.
	 */
	final void setDiagnosticsEndpoint(final String endpoint) {
		diagnosticsEndpoint = endpoint;
	}

	/**
	 * Schedules a retry if one is pending.
	 */
	private void scheduleRetry() {
		if (retryPending) {
			// 30000 ms, a single retry 30 seconds later.
			new RetryTask(this).single(30000);
		}
	}

	private void clearSessionId() {
		sessionId = "0";

		if (eventReporter != null) {
			eventReporter.setSessionId(sessionId);
		}
	}

	private void updateSessionId() {
		// Epoch seconds as text: 1700000000123 ms becomes "1700000000".
		sessionId = String.valueOf(System.currentTimeMillis() / 1000);

		if (eventReporter != null) {
			eventReporter.setSessionId(sessionId);
		}
	}

	@SuppressWarnings("Unknown")
	private void cancelRepeatTask() {
		if (repeatTask != null) {
			repeatTask.stopRepeat();
			repeatTask = null;
		}
	}

	@SuppressWarnings("Unknown")
	private void unregisterProviderReceiver() {
		if (providerReceiver != null) {
			unregisterReceiver(providerReceiver);
			providerReceiver = null;
		}
	}

	@SuppressWarnings({"unused", "Unknown"})
	private void unregisterPermissionReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(permissionReceiver);
			permissionReceiver = null;
		}
	}

	private void onPermissionChanged() {
		if (ConfigurationRequest.hasSavedConfig(getApplicationContext())) {
			configFresh = false;

			return;
		}

		AdConfiguration config = getConfig(this);
		configFresh = true;

		if (!adTrackingLimited && keywordOverridden && canScanBeacons()) {
			Context context = getApplicationContext();

			boolean finePermission = PermissionUtils.fineAllowed(context);
			boolean coarsePermission = PermissionUtils.coarseAllowed(context);

			if (beaconScanner == null) {
				beaconScanner = new BeaconScanner(context, finePermission, coarsePermission, config.getBeaconConfig());
				beaconScanner.dispatch(ACTION_START_SUPPORT_SERVICE, 0);
			}
			else {
				beaconScanner.update(finePermission, coarsePermission, config.getBeaconConfig(), 0);
			}
		}

		if (elnotecScanner != null) {
			elnotecScanner.setListener(getBeaconListener());
		}
	}

	void onAdTrackingChanged(final AdTrackingInfo info) {
		if (!info.toString().equals(adTrackingKey)) {
			AdLogger.info("VerveSupportService - Limited Ad Tracking changed. Is LAT enabled: " + info.limited);

			adTrackingKey = info.toString();

			if (eventReporter != null) {
				eventReporter.setAdTrackingInfo(info);
			}

			updateAdTrackingState(info, false);

			if (elnotecScanner != null) {
				elnotecScanner.update(getApplication(), partnerKeyword, info.advertisingId, getConfig(this).getElnotecSettings(), getBeaconListener());
			}
		}
	}

	void handleConfigResponse(final ConfigurationResponse response, final int requestCode) {
		// Starts from the current interval, so an unchanged, error or unrecognised status
		// reschedules at the old interval; only a successful response switches to the new
		// configuration's interval.
		long interval = getConfig(this).getRefreshConfig().getIntervalMillis();

		switch (response.getStatus()) {
			case 1:
				// The configuration is kept, and the next alarm is set at its interval.
				AdLogger.info("VerveSupportService - configuration response: Configuration has not changed since the last request.");

				break;
			case -1:
				DebugLog.debug("VerveSupportService - configuration response: error");

				if (response.getErrorCode() > 0) {
					AdLogger.info("VerveSupportService - Configuration response Error: " + response.getErrorMessage());
				}
				break;
			case 0:
				DebugLog.debug("VerveSupportService - configuration response: success");

				// A fetched configuration replaces the permission-driven state that
				// onPermissionChanged set up.
				configFresh = false;

				AdConfiguration freshConfig = response.getConfiguration();
				setConfig(freshConfig);
				interval = freshConfig.getRefreshConfig().getIntervalMillis();
				reinitializeConfig(freshConfig, requestCode);
		}

		// Reached for every status, so another configuration request is always scheduled.
		scheduleConfigAlarm(interval);
	}

	private void scheduleConfigAlarm(final long delay) {
		// The previous PendingIntent is passed in and the returned one kept, so each call works on
		// the alarm from the last call.
		configAlarm = AlarmScheduler.schedule(getApplicationContext(), configAlarm, delay, ACTION_REQUEST_CONFIGURATION, 40000);
	}

	public static boolean isRunning() {
		return running;
	}

	private void handleCommand(final Intent intent) {
		// A null intent from a sticky restart becomes a start action with no extras.
		Intent retIntent = intent != null ? intent : new Intent(ACTION_START_SUPPORT_SERVICE);

		String action = retIntent.getAction();
		String sign = retIntent.getStringExtra("sign");

		if (allowedSigns.contains(sign)) {
			// A stop action, or the SDK being switched off, stops the service before any other
			// action is considered.
			if (ACTION_STOP_SERVICE.equals(action) || !VerveAdSDK.isOn(this)) {
				stopSelf();
			}
			else {
				// Only a start action sets running; any other action that arrives earlier is
				// dropped.
				if (!running && ACTION_START_SUPPORT_SERVICE.equals(action)) {
					running = true;

					DebugLog.debug("VerveSupportService - started");
				}

				if (running) {
					int requestCode = CommandDispatcher.getInstance().getRequestCode(retIntent);

					if (ACTION_REINIT_ADV_ATTRIBUTION.equals(action)) {
						onPermissionChanged();
					}
					else if (ACTION_START_COLLECT.equals(action) || ACTION_START_DELIVER.equals(action)) {
						// Collect and deliver share one callback, told apart by this flag after a
						// fresh advertising id fetch.
						boolean collect = ACTION_START_COLLECT.equals(action);
						String name = retIntent.getStringExtra(COLLECT_NAME);

						new AdvertisingIdFetcher().fetch(getApplicationContext(), new CollectCallback(this, collect, name, requestCode));
					}
					else if (ACTION_START_LOCATION_REQUEST.equals(action)) {
						if (locationController != null) {
							locationController.requestLocation(requestCode);
						}
					}
					else if (ACTION_REQUEST_CONFIGURATION.equals(action)) {
						fetchConfiguration(requestCode);
					}
					else if (ACTION_START_SWIRL.equals(action)) {
						if (swirlTracker != null && !TextUtils.isEmpty(partnerKeyword)) {
							swirlTracker.start(getApplication(), getConfig(this).getSwirlConfig(), AdvertisingIdFetcher.getCached(getApplicationContext()));
						}
					}
					else if (beaconScanner != null) {
						beaconScanner.dispatch(action, requestCode);
					}
				}
			}
		}
	}

	/**
	 * Swirl runs only when the tracker exists and a partner keyword is set; without location
	 * permission it is told only the configuration.
	 */
	private void dispatchLocation(final SwirlConfig config, final AdTrackingInfo info, final boolean permissionAllowed) {
		if (swirlTracker != null && !TextUtils.isEmpty(partnerKeyword)) {
			if (!permissionAllowed) {
				swirlTracker.track(getApplication(), config);
			}
			else {
				swirlTracker.track(getApplication(), config, info, partnerKeyword);
			}
		}
	}

	private void updateElnotec(final ElnotecSettings settings, final String adId) {
		// Disabled settings or an empty keyword stop and drop any running scanner.
		if (settings.isEnabled() && !TextUtils.isEmpty(partnerKeyword)) {
			// The scanner is started anew when none exists or the Elnotec engine is no longer
			// running; otherwise it is only updated.
			if (elnotecScanner == null || !ELNOTECEngine.isELNOTECEngineRunning()) {
				startElnotec(settings, adId);
			}
			else {
				elnotecScanner.update(getApplication(), partnerKeyword, adId, settings, getBeaconListener());
			}
		}
		else if (elnotecScanner != null) {
			elnotecScanner.stop();
			elnotecScanner = null;
		}
	}

	/**
	 * Creates the scanner when tracking is not limited and permission is granted, and stops it
	 * otherwise; an existing scanner is left as it is. Swirl is updated in every case.
	 */
	private void updateBeaconScanner(final AdTrackingInfo info, final boolean permissionAllowed) {
		Context context = getApplicationContext();
		AdConfiguration config = getConfig(this);

		if (!adTrackingLimited && permissionAllowed) {
			// With an overridden keyword and a fresh permission change, the granted permissions are read directly.
			boolean readPermissions = keywordOverridden && configFresh;

			if (beaconScanner == null) {
				boolean scanEnabled = readPermissions ? PermissionUtils.fineAllowed(context) : config.getBeaconConfig().isScanEnabled();
				boolean reportEnabled = readPermissions ? PermissionUtils.coarseAllowed(context) : config.getBeaconConfig().isReportEnabled();

				beaconScanner = new BeaconScanner(context, scanEnabled, reportEnabled, config.getBeaconConfig());

				beaconScanner.dispatch(ACTION_START_SUPPORT_SERVICE, 0);
			}
		}
		else if (beaconScanner != null) {
			beaconScanner.setActive(false);
			beaconScanner = null;
		}

		dispatchLocation(getConfig(this).getSwirlConfig(), info, permissionAllowed);
	}

	public final void setAppInBackground(final boolean value) {
		// Only a real change acts, so repeated calls with the same value do nothing.
		if (appInBackground != value) {
			AdLogger.info("VerveSupportService - app in background: " + value);

			appInBackground = value;

			if (appInBackground) {
				scheduleRetry();
				clearSessionId();
				cancelRepeatTask();

				repeatTask = new RepeatTask(this);
				// Repeats every 1800000 ms, 30 minutes, while the app stays in the background.
				repeatTask.repeatDelayed(1800000);
			}
			else {
				cancelRepeatTask();
				updateSessionId();
				// The advertising id is re-read on each return to the foreground so a change in
				// limited ad tracking is detected.
				fetchAdvertisingId();

				// While the app is in the foreground, the preferred location permission is requested once if it is missing.
				boolean finePreferred = PermissionUtils.finePreferred(this);

				// True when the preferred permission, fine or coarse, is granted; the other
				// permission is not checked.
				boolean permissionsPartiallyGranted = finePreferred ? PermissionUtils.fineAllowed(this) : PermissionUtils.coarseAllowed(this);

				// Defaults to whether the device has runtime permissions; the SDK instance can
				// override this, and when it is unavailable the default stands.
				boolean androidPermissionCheckRequired = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

				try {
					androidPermissionCheckRequired = VerveAdSDK.instance().handleLocationPermission();
				}
				catch (Exception exc) {
					//do nothing
				}

				if (!permissionsPartiallyGranted && androidPermissionCheckRequired) {
					// Both the prompted flag and the time check must pass, so a prompt is not
					// requested again while the flag stays true.
					if (!permissionPrompted && System.currentTimeMillis() - 1000 > lastPermissionPromptTime) {
						// prevent permission requests from looping forever.
						permissionPrompted = true;

						PermissionUtils.requestPermission(getApplicationContext(), finePreferred ? LocationPermission.FINE_LOCATION
						        : LocationPermission.COARSE_LOCATION, 60000);
					}
				}
			}

			if (locationController != null) {
				locationController.setInBackground(appInBackground);
			}

			if (eventReporter != null) {
				eventReporter.setAppInBackground(appInBackground);
			}
		}
	}

	@SuppressLint("CommitPrefEdits")
	final void overridePartnerKeyword(final String keyword, final String sign, final boolean managed) {
		if (TextUtils.isEmpty(keyword)) {
			AdLogger.warn("VerveSupportService - cannot override empty Partner keyword!");
		}
		else {
			AdLogger.notice("VerveSupportService - Partner keyword overridden: " + keyword);
			if (managed && !TextUtils.isEmpty(sign) && !allowedSigns.contains(sign)) {
				allowedSigns.add(sign);
			}
			keywordOverridden = managed;

			// Storing the keyword, dispatching location, updating Elnotec and refreshing the
			// configuration happen only when the keyword changes.
			if (partnerKeyword == null || !partnerKeyword.equals(keyword)) {
				partnerKeyword = keyword;

				SupportServiceUtils.storePartnerKeyword(this, keyword);

				AdConfiguration config = getConfig(this);
				// The same cached advertising info is then read again for Elnotec, where an empty
				// id is passed as null.
				dispatchLocation(config.getSwirlConfig(), AdvertisingIdFetcher.getCached(getApplicationContext()), canScanBeacons());
				AdTrackingInfo info = AdvertisingIdFetcher.getCached(getApplicationContext());
				updateElnotec(config.getElnotecSettings(), TextUtils.isEmpty(info.advertisingId) ? null : info.advertisingId);
				refreshConfig();
			}
		}
	}
}
