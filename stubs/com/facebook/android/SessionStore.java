// Stand-in for the sign-in service's Android SDK, which is not rebuilt here: keeps the access token and its expiry in the app's SharedPreferences.
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore
{
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static boolean save(Facebook session, Context context)
	{
		return prefs(context).edit()
				.putString(TOKEN, session.getAccessToken())
				.putLong(EXPIRES, session.getAccessExpires())
				.commit();
	}

	/** Puts a saved token and expiry back into the session; true when the session is then valid. */
	public static boolean restore(Facebook session, Context context)
	{
		SharedPreferences prefs = prefs(context);
		session.setAccessToken(prefs.getString(TOKEN, null));
		session.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context)
	{
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	}
}
