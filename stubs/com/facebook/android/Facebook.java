// Stand-in for the sign-in service's Android SDK, which is not rebuilt here. A session is an
// access token and its expiry. Logging in goes through the sign-in app when the request code is 0
// or more (single sign-on: the app's answer comes back through authorizeCallback), otherwise
// through a plain dialog that the user confirms or cancels. Dialogs complete with values computed
// from what they were asked.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	public static final String SIGN_IN_APP = "com.facebook.katana";
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";
	static final long SESSION_SECONDS = 2 * 60 * 60;
	static final long EXTENDED_SECONDS = 60L * 24 * 60 * 60;

	public static int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private int authActivityCode;
	private DialogListener authDialogListener;

	public Facebook(String appId)
	{
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, final DialogListener listener)
	{
		authDialogListener = listener;
		authActivityCode = DEFAULT_AUTH_ACTIVITY_CODE;
		Bundle params = new Bundle();
		params.putString("client_id", appId);
		params.putString("scope", TextUtils.join(",", permissions));
		// authorize always sets a code of 0 or more, so the dialog below never runs here. The SDK
		// falls back to that dialog when the sign-in app is missing or will not start, while this
		// stub starts the activity regardless.
		if (authActivityCode >= 0)
		{
			Intent intent = new Intent().setClassName(SIGN_IN_APP, SIGN_IN_APP + ".SignIn").putExtras(params);
			activity.startActivityForResult(intent, authActivityCode);
			return;
		}
		dialog(activity, "oauth", params, new DialogListener()
		{
			public void onComplete(Bundle values)
			{
				startSession(values);
				listener.onComplete(values);
			}

			public void onFacebookError(FacebookError e) { listener.onFacebookError(e); }

			public void onError(DialogError e) { listener.onError(e); }

			public void onCancel() { listener.onCancel(); }
		});
	}

	/** The sign-in app's answer: a token and its expiry, an error, or nothing when the user backed out. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != authActivityCode || authDialogListener == null)
			return;
		String error = data == null ? null : data.getStringExtra("error");
		if (resultCode == Activity.RESULT_OK && error == null && data.getStringExtra(TOKEN) != null)
		{
			startSession(data.getExtras());
			authDialogListener.onComplete(data.getExtras());
		}
		else if (resultCode == Activity.RESULT_OK)
			authDialogListener.onFacebookError(new FacebookError(error == null ? "No access token received" : error));
		else if (error != null)
			authDialogListener.onError(new DialogError(error));
		else
			authDialogListener.onCancel();
	}

	private void startSession(Bundle values)
	{
		setAccessToken(values.getString(TOKEN));
		long seconds = Long.parseLong(values.getString(EXPIRES, "0"));
		setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000);
	}

	public boolean isSessionValid()
	{
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() { return accessToken; }

	public long getAccessExpires() { return accessExpires; }

	public void setAccessToken(String token) { accessToken = token; }

	public void setAccessExpires(long time) { accessExpires = time; }

	/** Moves the expiry of a valid session on; an error for no session. */
	public boolean extendAccessToken(Context context, ServiceListener listener)
	{
		if (!isSessionValid())
		{
			listener.onError(new Error("No valid session to extend"));
			return false;
		}
		// Moves the expiry on by itself, with none of the SDK's calls to the sign-in app's token
		// service.
		setAccessExpires(System.currentTimeMillis() + EXTENDED_SECONDS * 1000);
		Bundle values = new Bundle();
		values.putString(TOKEN, accessToken);
		values.putString(EXPIRES, String.valueOf(EXTENDED_SECONDS));
		listener.onComplete(values);
		return true;
	}

	/**
	 * A plain dialog for the action. Confirmed, a login ("oauth") completes with a token made from
	 * the app id and scope, any other action with the parameters it was given.
	 */
	public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener)
	{
		final Bundle values = new Bundle();
		if (action.equals("oauth"))
		{
			values.putString(TOKEN, appId + "-" + Integer.toHexString(parameters.toString().hashCode()));
			values.putString(EXPIRES, String.valueOf(SESSION_SECONDS));
		}
		else if (parameters != null)
			values.putAll(parameters);
		new AlertDialog.Builder(context)
				.setTitle(action)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) { listener.onComplete(values); }
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) { listener.onCancel(); }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) { listener.onCancel(); }
				})
				.show();
	}
}
