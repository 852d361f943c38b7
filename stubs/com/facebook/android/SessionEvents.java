// Stand-in for the sign-in service's Android SDK, which is not rebuilt here: tells every registered listener of logins and logouts.
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps listeners in static lists that can only grow, unlike the SDK's SessionEvents, which also
 * has removeAuthListener and removeLogoutListener.
 */
public class SessionEvents
{
	public interface AuthListener
	{
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener
	{
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) { authListeners.add(listener); }

	public static void addLogoutListener(LogoutListener listener) { logoutListeners.add(listener); }

	public static void onLoginSuccess()
	{
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners))
			listener.onAuthSucceed();
	}

	public static void onLoginError(String error)
	{
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners))
			listener.onAuthFail(error);
	}

	public static void onLogoutBegin()
	{
		for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners))
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish()
	{
		for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners))
			listener.onLogoutFinish();
	}
}
