/*
 * Runs a short Bluetooth LE scan inside an Android service, reports each newly seen beacon to a
 * ping server over HTTP and to BeaconReporter, then ends and schedules a "start_swirl" alarm
 * through AlarmScheduler. startPing packs the config into an Intent; onStartCommand either handles
 * a STOP request or passes the intent to handleStartIntent, which starts the scan, prunes old
 * stored sightings and schedules the shutdown after scanInterval. Scan results at or above
 * rssiThreshold are processed on the single-thread executor, where getUnexpiredBeacons
 * deduplicates them against an in-memory map that mirrors the "com.briveto.detected" preferences.
 * onDestroy stops the scan and writes that map back.
 */
package com.briveto.ping;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.SparseArray;

import com.garrotor.advert.AdLogger;
import com.garrotor.advert.config.SwirlConfig;
import com.garrotor.advert.adattribution.AlarmScheduler;
import com.garrotor.advert.adattribution.BeaconReporter;
import com.garrotor.advert.internal.DebugLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@TargetApi (Build.VERSION_CODES.LOLLIPOP)
public class SwirlPing extends Service {
	
	// Used as the scan filter's service UUID, and accepted in a scan record as an alternative to
	// the manufacturer key check.
	static final ParcelUuid serviceUuid = ParcelUuid.fromString("0000FEEB-0000-1000-8000-00805F9B34FB");
	
	// These four fields are filled from the start intent's extras; the scan callback reads the
	// first three when it builds the ping URL.
	String applicationId;
	String userId;
	String label;
	int wakeupInterval;

	// Maximum age in milliseconds of a stored sighting; a beacon already reported within this
	// window is not reported again, e.g. 300000 ms means at most one report per beacon every five
	// minutes.
	private int pingRate = 5 * 60000; //Default of 5 minutes

	/** The ping server; a setting, pointed at the stand-in on this machine by tests. */
	public static String pingServer = "https://ping.beacon.example";

	// Signal strength floor in dBm: a result at -95 is dropped before queueing, while one at -80
	// is processed.
	int rssiThreshold = -90; //Default for ping

	// Static, so isRunning works without an instance; set true in onCreate and cleared by shutdown
	// or onDestroy.
	private static boolean running = false;
	public static boolean isRunning(){
		return running;
	}
	// Beacon id mapped to the time it was last reported, in millis. It is loaded lazily from the
	// "com.briveto.detected" preferences and written back there in onDestroy.
	private Map<String, Long> beacons = null;
	private BluetoothLeScanner scanner = null;
	
	ScheduledExecutorService executor = null;
	private ScanCallback scanCallback = null;
	// Zero means no scan is active; a nonzero start time stops startScanning from starting a
	// second scan and tells stopScanning whether there is one to stop.
	private long scanStartedAt = 0;

	// onStartCommand sees the STOP extra, cancels the pending alarm, drops queued work and stops
	// the service.
	public static void requestStop(Application handle){
		Intent intent = new Intent(handle, SwirlPing.class);
		intent.putExtra("com.briveto.service.STOP", true);
		handle.startService(intent);
	}
	public static void startPing(Application handle, SwirlConfig config, String userId, String label){
		Intent intent = new Intent(handle, SwirlPing.class);
		intent.putExtra("com.briveto.application_id", config.getApplicationId());
		intent.putExtra("com.briveto.user_id", userId);
		// A null label becomes "" so that Uri.encode later receives a string; the extra keys must
		// match the ones handleStartIntent reads.
		intent.putExtra("com.briveto.label",label != null ? label : "");
		
		intent.putExtra("SwirlPing.pingRate", config.getPingRate());
		intent.putExtra("SwirlPing.scanInterval", config.getScanInterval());
		intent.putExtra("SwirlPing.wakeupInterval", config.getWakeupInterval());
		intent.putExtra("SwirlPing.getDefaultPingThreshold", config.getPingThreshold());
		
		handle.startService(intent);
	}

	// Without an application id or user id no scan starts and only the alarm is queued.
	// startScanning returns false while a scan is already running, so a repeated start intent
	// queues no second shutdown timer.
	private void handleStartIntent(Intent intent){
		if(intent == null){
			AdLogger.log("SwirlPing, onStartCommand, intent is null!!!");
			shutdown();
			AlarmScheduler.schedule(getApplication(), null, wakeupInterval, "start_swirl", 60000);
			return;
		}
		Bundle b = intent.getExtras();
		applicationId = b.getString("com.briveto.application_id", null);
		userId = b.getString("com.briveto.user_id", null);
		wakeupInterval = b.getInt("SwirlPing.wakeupInterval", 2 * 60000);
		if(applicationId == null || userId == null){
			AlarmScheduler.schedule(getApplication(), null, wakeupInterval, "start_swirl", 60000);
			return;
		}
		label = b.getString("com.briveto.label", "");
		pingRate = b.getInt("SwirlPing.pingRate", 5 * 60000);
		rssiThreshold = b.getInt("SwirlPing.getDefaultPingThreshold", -90);
		int scanInterval = b.getInt("SwirlPing.scanInterval", 20 * 1000);

		if(startScanning()){
			List<Entry<String, ?>> entries = new ArrayList<Map.Entry<String, ?>>();
			//Clear expired lastSeen
			try {
				// Deletes stored sightings older than pingRate, e.g. with 300000 an entry stored
				// 400000 ms ago is removed. A value that is not a Long throws on the cast and
				// skips the removal for the whole pass.
				Map<String, ?> lastSeen = getSharedPreferences("com.briveto.detected", Context.MODE_PRIVATE).getAll();				
				for(Entry<String, ?> pair : lastSeen.entrySet()){
					if(System.currentTimeMillis() - (Long)pair.getValue() > pingRate) {
						entries.add(pair);
					}
				}
				removeFromPrefs(entries);
			} catch (Exception e) {
				AdLogger.log("Beacon - handleExpiredBeacons: " + e.getMessage());
			}
			entries.clear();
			// A STOP request shuts the executor down before the instance is destroyed; a start
			// that arrives in between needs a new executor, or schedule would throw
			// RejectedExecutionException.
			if( executor.isShutdown() ) {
				executor = Executors.newSingleThreadScheduledExecutor();
			}
			// After scanInterval (20000 ms by default) the service stops itself and queues the
			// next start. This runs on the same executor, so sightings already queued are handled
			// first.
			executor.schedule(new Runnable(){
				@Override
				public void run() {
					shutdown();
					AlarmScheduler.schedule(getApplication(), null, wakeupInterval, "start_swirl", 60000);
				}
			}, scanInterval, TimeUnit.MILLISECONDS);
		}
	}

	@SuppressLint("ApplySharedPref")
	private void removeFromPrefs(List<Entry<String, ?>> entries) {
		Editor edit = getSharedPreferences("com.briveto.detected", Context.MODE_PRIVATE).edit();
		for( Entry<String, ?> pair : entries) {
			edit.remove(pair.getKey());
		}
		edit.commit();
	}

	final void shutdown(){
		// stopSelf leads to onDestroy once the system processes it, but running is cleared at
		// once.
		stopSelf();
		running = false;
	}
	
	// Loads the stored sightings on the first call only, then on each call rebuilds the map with
	// entries younger than pingRate and deletes the expired keys from the preferences. Callers add
	// to the returned map, and onDestroy persists that same map.
	final Map<String, Long> getUnexpiredBeacons(){
		if(beacons == null){
			beacons = new ConcurrentHashMap<String, Long>();
			try {
				Map<String, ?> lastSeen = getSharedPreferences("com.briveto.detected", Context.MODE_PRIVATE).getAll();
				for(Entry<String, ?> pair : lastSeen.entrySet()){
					beacons.put(pair.getKey(), (Long)pair.getValue());
				}
			} catch (Exception e) {
				AdLogger.log("SwirlPing, getUnexpiredBeacons: " + e.getMessage());
			}
		}
		//Clear expired
		Map<String, Long> filteredMap =  new ConcurrentHashMap<String, Long>(); 
		List<Entry<String, ?>> entries = new ArrayList<Map.Entry<String, ?>>(); 
		for(Entry<String, Long> pair : beacons.entrySet()){
			if(System.currentTimeMillis() - pair.getValue() > pingRate){
				entries.add(pair);
			}
			else {
				filteredMap.put(pair.getKey(), pair.getValue());
			}
		}
		// The filtered copy replaces the field, so later calls and onDestroy see only unexpired
		// entries.
		this.beacons = filteredMap;
		removeFromPrefs(entries);
		entries.clear();
		return beacons;
	}

	// One callback instance is kept, because stopScan must receive the same object that was passed
	// to startScan to stop that scan.
	private ScanCallback getScanCallback() {
		if( scanCallback == null ) {
			scanCallback = new ScanCallback() {
				@Override
				public void onScanFailed(int errorCode) {
					AdLogger.log("Beacon Ping - onScanFailed: Error: " + errorCode);
				}

				@Override
				public void onScanResult(int callbackType, final ScanResult result) {
					if( result.getRssi() >= rssiThreshold ) {
						try {
							// execute throws RejectedExecutionException once the executor has been
							// shut down; the catch below logs it and the result is dropped.
							executor.execute(new Runnable() {
								@Override
								public void run() {
									ScanRecord record = result.getScanRecord();
									if( record != null ) {
										SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
										if( manufacturerData != null && (manufacturerData.keyAt(0) == 0xB5 || record.getServiceUuids().contains(serviceUuid)) ) {
											// The payload is read little-endian: the first 4 bytes
											// become an unsigned int (bytes 01 00 00 00 give 1),
											// and the 16 bytes after them are Base64-encoded.
											ByteBuffer bb = ByteBuffer.wrap(manufacturerData.valueAt(0)).order(ByteOrder.LITTLE_ENDIAN);
											BeaconSighting sighting = new BeaconSighting(manufacturerData.keyAt(0), bb.getInt() & 0xFFFFFFFFL, Base64.encodeToString(bb.array(), bb.position(), 16, Base64.NO_WRAP), result.getRssi());

											/* At this point, we have to check if this sighting is more then pingRate since we last saw it */
											Map<String, Long> map = getUnexpiredBeacons();
											// The beacon is put into the map before the request,
											// so repeats within pingRate are skipped even if the
											// ping fails.
											if( map.get(sighting.beaconId) == null ) {
												//Start fetching
												map.put(sighting.beaconId, sighting.timestamp);
												
												HttpURLConnection con = null;
												try {
													// The timestamp is sent in seconds with three
													// decimals, e.g. 1234567 ms gives "1234.567";
													// Locale.US keeps the dot as decimal separator. The
													// application id is inserted without Uri.encode.
													URL url = new URL(String.format(Locale.US, pingServer + "/beacon?app=%s&user=%s&label=%s&beacon=%s&timestamp=%.3f&rssi=%d", 
														applicationId,
														Uri.encode(userId),
														Uri.encode(label),
														Uri.encode(sighting.beaconId),
														((double)sighting.timestamp / 1000.0),
														sighting.rssi));
													con = (HttpURLConnection)url.openConnection();
													// These 10-second timeouts cap how long one ping
													// blocks the single executor thread, and with it the
													// queued shutdown task.
													con.setConnectTimeout(10000);
													con.setReadTimeout(10000);
													// A non-200 response is only logged; there is no
													// retry.
													if( con.getResponseCode() != HttpURLConnection.HTTP_OK){
														DebugLog.warn("Beacon, ping, error: " + con.getResponseCode());
													}
													else {
														AdLogger.log("Beacon, ping success: " + url.toString());
													}
												} catch (Exception e) {
													DebugLog.error("Beacon, ping, error: " + e.getMessage());
												} finally {
													if( con != null ) {
														con.disconnect();
													}
												}
												
												// Called whether or not the HTTP ping succeeded.
												BeaconReporter.reportBeacon(SwirlPing.this, sighting.beaconId, String.valueOf(sighting.rssi));
											}
										}
									}
								}
							});
						}
						catch(Exception e) {
							AdLogger.log("Beacon Ping: " + e.getMessage());
						}
					}
				}
			};
		}
		return scanCallback;
	}

	// Synchronized on this, as is stopScanning, so starting and stopping cannot interleave.
	synchronized private Boolean startScanning(){
		if( scanner == null ) {
			BluetoothManager manager = (BluetoothManager)getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter adapter = manager.getAdapter();
			// A missing or disabled adapter leaves scanner null, and the method returns false.
			if(adapter != null && adapter.isEnabled()) {
				scanner = adapter.getBluetoothLeScanner();
			} 
		}
		if( scanner != null && scanStartedAt == 0 ) {
			try {
				List<ScanFilter> filters = new ArrayList<ScanFilter>();
				
				/* Scan settings */
				final ScanFilter serviceScanFilter = new ScanFilter.Builder().setServiceUuid(serviceUuid).build();						
				filters.add(serviceScanFilter);

				//Build the scan settings
				ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
					.build();

				/* Start scanning */	
				scanStartedAt = System.currentTimeMillis();
				scanner.startScan(filters, settings, getScanCallback());

				return true;
			} catch (Exception e) {
				// Reset so that a later call can try again.
				scanStartedAt = 0;
				AdLogger.log("SwirlPing, startScanning: " + e.getMessage());
			}
		}
		return false;
	}
	
	private void stopScanning(){
		synchronized(this) {
			try {
				if( scanner != null && scanStartedAt != 0 ) {
					scanner.stopScan(getScanCallback());
					scanStartedAt = 0;
				}
				
			} catch (Exception e) {
				AdLogger.log("SwirlPing - stopScanning: " + e.getMessage());
			}
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		running = true;
		// Each service instance gets its own executor, which onDestroy or a STOP request shuts
		// down.
		executor = Executors.newSingleThreadScheduledExecutor();
	}
	
	@Override
	public void onDestroy(){
		stopScanning();
		// Sightings already queued are still handled; the executor's thread then ends.
		executor.shutdown();
		if(beacons != null){

			// Clearing first makes the preferences hold exactly the in-memory map; if beacons was
			// never loaded, the stored sightings are left untouched.
			getSharedPreferences("com.briveto.detected", Context.MODE_PRIVATE).edit().clear().apply();
			Editor edit = getSharedPreferences("com.briveto.detected", Context.MODE_PRIVATE).edit();
			for(Entry<String, Long> pair : beacons.entrySet()){
				edit.putLong(pair.getKey(), pair.getValue());
			}
			edit.apply();
		}
		running = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A STOP intent from requestStop takes this branch; every other intent starts a scan
		// cycle.
		if(intent.getBooleanExtra("com.briveto.service.STOP", false)){
			AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// Cancels the next start scheduled through AlarmScheduler.
			// shutdownNow interrupts a ping in progress and drops queued sightings.
			manager.cancel(AlarmScheduler.pendingIntent(this, "start_swirl", 60000));
			executor.shutdownNow();
			shutdown();
		}
		else {
			handleStartIntent(intent);
		}
		// The system does not recreate the service after killing it; the next cycle depends on the
		// scheduled alarm.
		return Service.START_NOT_STICKY;
	}
}
