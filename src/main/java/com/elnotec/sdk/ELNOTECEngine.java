package com.elnotec.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elnotec.sdk.actions.SignalDescriptor;
import com.elnotec.sdk.actions.ActionDispatcher;
import com.elnotec.sdk.config.Config;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECAction;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.system.log.Logger;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.classes.OptionsReader;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;

import java.util.HashMap;

/**
 * The ELNOTECEngine is the connection between the core functionality of the
 * SDK and the interface seen by the client app.
 * All communication with the SDK goes through this class, these interfaces must
 * not be changed as they are the face of the public interface. This class
 * should be treated as a separate entity from the rest of the SDK.
 */
public class ELNOTECEngine {
  private static GoogleApiAvailability __playServicesAvailability = GoogleApiAvailability
      .getInstance();

  static ELNOTECEngineListener __engineListener;
  static ELNOTECService service;

  private static ServiceConnection __serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      if (iBinder instanceof ELNOTECService.LocalBinder) {
        service = ELNOTECService.instance = ((ELNOTECService.LocalBinder) iBinder).service;
        if (service != null)
          service.setBleCallback(ELNOTECEngine.__iBeaconScanHandler);
        Logger.info("ELNOTEC Service Connected");
        Logger.info("ELNOTEC Service Connection, calling ELNOTECEngineListener.onELNOTECEngineStarted()");
        if (__engineListener != null)
          __engineListener.onELNOTECEngineStarted();

        // An activity registered before the service connected is applied now, then cleared so it
        // is not applied again on a later reconnect.
        if (__notificationActivity != null) {
          ELNOTECService.setNotificationTarget(__notificationActivity);
          __notificationActivity = null;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Detaches the scan callback before the reference is dropped.
      if (service != null)
        service.setBleCallback(null);
      service = null;
      Logger.info("ELNOTEC Service Disconnected");
      if (__engineListener != null)
        __engineListener.onELNOTECEngineStopped();
    }
  };

  static BleCallback __iBeaconScanHandler;

  /**
   * Activates the location updates of the SDK.
   *
   */
  public static void activateLocation() {
    if (service != null) {
      Logger.info("Location activate called");
      Config.locationActivated = true;
      LocationManager.getInstance().startUpdatingLocation();
      // BLE failures are logged and swallowed, so location updates started above stay active.
      if (BleManager.isSupported(service)) {
        try {
          BleManager.getInstance().onLocationActivated();
        } catch (Exception e) {
          Logger.exception("activateLocation", e);
        }
      }
    } else {
      Logger.info("Activate location called, but ELNOTEC Service does not exist");
    }
  }

  /**
   * Add registration metadata.
   *
   * @param key   Key of metadata field to be sent
   * @param value Value of metadata field to be sent
   *
   * @note Does nothing if the ELNOTEC SDK is not running
   */
  public static void addRegistrationMetadata(String key, Object value) {
    // Metadata passed while not running is dropped, not queued.
    if (service != null)
      ELNOTECService.addEvent(key, value);
  }

  /**
   * Add visit metadata.
   *
   * @param key   Key of metadata field to send
   * @param value Value of metadata field to send
   * @note Does nothing if the ELNOTEC SDK is not running
   */
  public static void addVisitMetadata(String key, Object value) {
    if (service != null)
      ELNOTECService.setAttribute(key, value);
  }

  /**
   * Add visit metadata from a map.
   *
   * @param attributes A hashmap of metadata key value pairs (where value is an object) to be set
   * @note Does nothing if the ELNOTEC SDK is not running
   */
  public static void addVisitMetadataHashmap(HashMap<String, Object> attributes) {
    if (service != null)
      ELNOTECService.setAttributes(attributes);
  }

  /**
   * Will deactivate location updates, until reactivated via activateLocation()
   *
   */
  public static void deactivateLocation() {
    if (service != null) {
      ELNOTECService.deactivateLocation();
    } else {
      Logger.info("Activate location called, but ELNOTEC Service does not exist");
    }
  }

  /**
   * "Running" means the service connection has completed, not merely that start was called, so
   * calls made right after startEngineWithOptions throw until onServiceConnected runs.
   */
  private static void requireRunning() throws ELNOTECEngineNotRunningException {
    if (service == null) {
      throw new ELNOTECEngineNotRunningException();
    }
  }

  static FragmentActivity __notificationActivity;

  public static void registerNotificationActivity(FragmentActivity notificationActivity) {
    try {
      requireRunning();
      ELNOTECService.setNotificationTarget(notificationActivity);
    } catch (ELNOTECEngineNotRunningException e) {
      // Not running yet, so the activity is kept and handed to the service in onServiceConnected.
      __notificationActivity = notificationActivity;
    }
  }

  public static void unregisterNotificationActivity() {
    try {
      requireRunning();
      ELNOTECService.setNotificationTarget(null);
    } catch (ELNOTECEngineNotRunningException e) {
      // Clears any pending activity so it is not applied when the service connects.
      __notificationActivity = null;
    }
  }


  public static String getAlias() throws ELNOTECEngineNotRunningException {
    requireRunning();
    if (service != null) {
      return ELNOTECService.getSdkDeviceId();
    }
    return null;
  }

  public static String getSDKVersion() {
    return "2.0.44";
  }

  public static void setAlias(String alias, ELNOTECStatusCallback roximitystatus)
      throws ELNOTECEngineNotRunningException {
    requireRunning();
    ELNOTECService.setAlias(alias, roximitystatus);
  }

  public static void removeAlias(ELNOTECStatusCallback roximitystatus)
      throws ELNOTECEngineNotRunningException {
    requireRunning();
    ELNOTECService.removeAlias(roximitystatus);
  }


  public static boolean isLocationActivated() {
    boolean b = Config.locationActivated;
    Logger.info("Location is activated: " + b);
    return b;
  }

  public static boolean isELNOTECEngineRunning() {
    boolean b = service != null;
    Logger.info("ELNOTEC running: " + b);
    return b;
  }

  public static boolean registerActionResultWithEventInfo(String description,
      ROXEventInfo eventInfo) {
    // eventInfo must not be null, and when an action is present its signal must be too. Without an
    // action, nothing is recorded and false is returned.
    ELNOTECAction action = eventInfo.getELNOTECAction();
    if (action != null) {
      ELNOTECSignal signal = eventInfo.getELNOTECSignal();
      SignalDescriptor signalDescriptor =
          new SignalDescriptor(signal.getId(), signal.getTypeDescription());
      String actionId = action.getId();
      String correlationId = action.getCorrelationId();
      ActionDispatcher.getInstance().getActionResultHandler()
          .registerResult(description, actionId, correlationId, signalDescriptor, true);
      return true;
    }
    return false;
  }

  public static void servicesAvailable(Context context) throws GooglePlayServicesMissingException {
    int status = __playServicesAvailability.isGooglePlayServicesAvailable(context);
    // Any status other than SUCCESS stops start-up before the listener is stored or the service is
    // started.
    if (status != ConnectionResult.SUCCESS) {
      Logger.error("Error connecting to google play services:" + status);
      throw new GooglePlayServicesMissingException();
    }
  }

  private static Context __appContext;

  /**
   * Starts the ELNOTEC engine with the specified settings.
   * The context must be the Application context, as there
   * is no UI run on this service
   *
   * @param context          Application context of your application
   * @param applicationId          ApplicationId that this app is registered under
   * @param options              Map of options for the SDK
   * @param elnotecEngineListener   Listener which, if set, will callback various sdk events
   */
  public static void startEngineWithOptions(
      Context context,
      String applicationId,
      HashMap<String, Object> options,
      ELNOTECEngineListener elnotecEngineListener) throws GooglePlayServicesMissingException, IncorrectContextException {
    // The option value must be a Boolean or the cast throws. It is read before anything else so
    // the mute setting covers every log line that follows, including the debug line below.
    Logger.muteLogging = (Boolean) new OptionsReader(options).get(ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, false);
    if(!(context instanceof Application)) {
      throw new IncorrectContextException();
    }
    Logger.debug("ELNOTECEngine start called, if you're seeing this, we're in debug mode");
    servicesAvailable(context);
    __engineListener = elnotecEngineListener;
    Intent intent = new Intent(context, ELNOTECService.class);
    intent.putExtra("options_extra", options);
    intent.putExtra("application_id_extra", applicationId);
    // Starting the service before binding keeps it alive independently of the binding, so it
    // survives while nothing is bound.
    context.startService(intent);
    // Held so stop() can unbind later; it is kept statically, which is one reason only an
    // Application context is accepted.
    __appContext = context;
    Logger.debug("SERVICE DID BIND: " + context.bindService(intent, __serviceConnection, Context.BIND_AUTO_CREATE));
  }


  public static void setIBeaconScanListener(IBeaconScanListener scanListener) {
    if (scanListener != null) {
      // Releases the previous handler before replacing it, so only one handler stays active.
      if (__iBeaconScanHandler != null)
        __iBeaconScanHandler.release();
      // Captures the calling thread's Looper at the time the listener is set.
      __iBeaconScanHandler = new BleCallback(scanListener, Looper.myLooper());
    } else {
      if (__iBeaconScanHandler != null)
        __iBeaconScanHandler.release();
      __iBeaconScanHandler = null;
    }

    // If the service is not connected yet, the handler is attached later in onServiceConnected.
    if (service != null)
      service.setBleCallback(__iBeaconScanHandler);
  }

  /**
   * Updates engine options on the fly. A good example of how this would be used
   * is that if you initially turn off the scanning service at start up, you can
   * turn it on at any time during the rest of the lifecycle.
   *
   * @param options   Map object with options to be used to replace current options.
   */
  public static void updateEngineOptions(HashMap<String, Object> options) {
    if (service != null) {
      try {
        ELNOTECService.setOptions(options);
      } catch (MissingApplicationIdException e) {
        Logger.exception("You've tried to update engine options but the ELNOTECEngine is not running, please use startEngine" ,e);
      }
    }
  }


  /**
   * Tells ELNOTEC engine to stop.
   */
  public static void stop() {
    Logger.debug("FULL STOP OF ELNOTEC");
    if (__iBeaconScanHandler != null) {
      __iBeaconScanHandler.release();
      __iBeaconScanHandler = null;
    }
    ELNOTECService.resetSdk();
    if (__appContext != null) {
      // Unbinding twice throws IllegalArgumentException, so the context is cleared here and a
      // second stop() skips the unbind.
      __appContext.unbindService(__serviceConnection);
      __appContext = null;
    }
    if (service != null) {
      service.setBleCallback(null);
      // The service was started with startService as well as bound, so unbinding alone would leave
      // it running; stopSelf ends it.
      service.stopSelf();
    }
    service = null;

    // unbindService does not trigger onServiceDisconnected, which only fires when the connection
    // is lost unexpectedly, so the stopped callback is raised here directly.
    if (__engineListener != null)
      __engineListener.onELNOTECEngineStopped();
  }
}
