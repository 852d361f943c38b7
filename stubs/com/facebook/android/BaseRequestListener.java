// Stand-in for the sign-in service's Android SDK, which is not rebuilt here: a request listener whose failure callbacks only log, leaving onComplete to the subclass.
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener
{
	private static final String TAG = "Facebook";

	public void onIOException(IOException e, Object state) { Log.e(TAG, "request failed: " + e.getMessage()); }

	public void onFileNotFoundException(FileNotFoundException e, Object state) { Log.e(TAG, "request failed: " + e.getMessage()); }

	public void onMalformedURLException(MalformedURLException e, Object state) { Log.e(TAG, "request failed: " + e.getMessage()); }

	public void onFacebookError(FacebookError e, Object state) { Log.e(TAG, "request failed: " + e.getMessage()); }
}
