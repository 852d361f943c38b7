/*
 * Reads the device's connectivity through the ConnectivityManager of the activity that
 * AdColony.activity() returns, and URL-encodes text; each query calls activeNetwork() again, so
 * nothing is cached between calls.
 */
package com.jirbo.adcolony;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class NetworkStatus
{
  static NetworkInfo activeNetwork()
  {
    ConnectivityManager manager = (ConnectivityManager) AdColony.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager == null ? null : manager.getActiveNetworkInfo();
  }

  static boolean isConnected()
  {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }

  /** "wifi", "cell" or "none". */
  static String status()
  {
    NetworkInfo info = activeNetwork();
    // A network that exists but is not connected counts as "none", the same as having no network.
    if (info == null || !info.isConnected()) return "none";
    return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cell";
  }

  static String url_encoded(String text)
  {
    // Null gives an empty string rather than the text "null"; UTF-8 is a standard charset in Java,
    // so the catch is not expected to run.
    if (text == null) return "";
    try { return URLEncoder.encode(text, "UTF-8"); }
    catch (UnsupportedEncodingException err) { return ""; }
  }
}
