/*
 * Keeps the library's process-wide state in statics. configure records the activity, reads device
 * details, builds the AdManager, then configures saved state, reporting and the manager in a fixed
 * order. Other classes reach the activity and the manager through activity() and adManager(),
 * which return null before configure; isVideoAvailable checks for that and returns false.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

/**
 * The library's public start: configure it once with the app id and zone ids, then show
 * AdColonyVideoAd instances.
 */
public class AdColony
{
  static final String TAG = "AdColony";

  static boolean ads_disabled;
  /**
   * The device fields start empty and hold "" where the device gives no value, so callers test
   * length instead of null.
   */
  static String carrier_name = "";
  static String language = "";
  static String imei = "";
  static String android_id = "";

  private static Activity activity;
  private static AdManager manager;

  /** Reward results: what is the rewarded play count, 0 a failure. */
  static Handler on_vc_result_handler = new Handler(Looper.getMainLooper())
  {
    public void handleMessage(Message msg)
    {
      if (msg.what > 0) logInfo("V4VC reward granted for " + msg.what + " play(s).");
      else logError("V4VC reward failed.");
    }
  };

  /** ids: the app id, then the zone ids. */
  public static void configure(Activity activity, String... ids)
  {
    AdColony.activity = activity;
    readDevice(activity);
    // Each configure call builds a new manager and replaces the one before.
    manager = new AdManager(activity);
    // The data folder is needed before the saved state loads, and that before the refresh starts.
    manager.setUpAdColonyFolder();
    StateManager.configure();
    ReportingManager.configure();
    manager.configure(ids);
  }

  public static boolean isVideoAvailable()
  {
    return manager != null && manager.isVideoAvailable();
  }

  static Activity activity() { return activity; }

  static AdManager adManager() { return manager; }

  /** The IMEI where the device tells it, else the Android id. */
  static String getDeviceID()
  {
    // An empty IMEI, as when permission is refused, gives the Android id instead.
    return imei.length() > 0 ? imei : android_id;
  }

  private static void readDevice(Context context)
  {
    language = Locale.getDefault().getLanguage();
    android_id = orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // With no telephony service, carrier and IMEI keep their earlier values, which are empty on a
    // first call.
    if (telephony == null) return;
    carrier_name = orEmpty(telephony.getNetworkOperatorName());
    // getDeviceId throws SecurityException without the phone-state permission; the empty result
    // makes getDeviceID use the Android id.
    try { imei = orEmpty(telephony.getDeviceId()); }
    catch (SecurityException err) { imei = ""; }
  }

  private static String orEmpty(String s) { return s == null ? "" : s; }

  static void logInfo(String message) { Log.i(TAG, message); }

  static void logError(String message) { Log.e(TAG, message); }

  static void logDebug(String message) { Log.d(TAG, message); }
}
