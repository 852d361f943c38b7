/*
 * Robolectric tests of FacebookPlugin's login, logout, token extension, dialog and graph request
 * paths, observed through UnityPlayer.messages and the plugin's session getters. init() builds a
 * UnityPlayerActivity, calls init("app") and clears the messages. Dialogs are answered by clicking
 * AlertDialog buttons and idling the main looper. A second init("app") inside a test checks what
 * the plugin saved and restores.
 */
package com.ixsafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest
{
	private static final String[] PERMISSIONS = { "email" };
	private Activity activity;
	private FacebookPlugin plugin;

	@Before
	public void init()
	{
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		plugin = FacebookPlugin.instance();
		plugin.init("app");
		UnityPlayer.messages.clear();
	}

	private static void answerDialog(int button)
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until Unity has the message, as background answers arrive. */
	private static void await(String message) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about five seconds, idling each time so posted callbacks
		// run; on timeout the assertion fails and prints all messages.
		for (int i = 0; i < 500 && !UnityPlayer.messages.toString().contains(message); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.toString().contains(message));
	}

	private void login()
	{
		plugin.showLoginDialog(PERMISSIONS);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void dialogLoginIsSavedAndRestoredOrCancelled()
	{
		// A negative answer fails the login as Cancelled and leaves no valid session.
		plugin.showLoginDialog(PERMISSIONS);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(UnityPlayer.messages.contains("FacebookManager.facebookLoginDidFail(Cancelled)"));
		assertFalse(plugin.isSessionValid());

		login();
		assertTrue(UnityPlayer.messages.contains("FacebookManager.facebookLoginSucceeded()"));
		// Tokens from a dialog login are expected to begin with the app id and a dash.
		String token = plugin.getSessionToken();
		assertTrue(token.startsWith("app-"));

		// Calling init again restores the saved session with the same token.
		plugin.init("app");
		assertTrue(plugin.isSessionValid());
		assertEquals(token, plugin.getSessionToken());
	}

	@Test
	public void ssoLoginRunsThroughTheProxyActivity()
	{
		// Registers the sign-in package so the proxy's sign-in intent can target it; the test then
		// builds FacebookProxyActivity by hand from the intent the plugin started.
		PackageInfo signInApp = new PackageInfo();
		signInApp.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(signInApp);

		plugin.showSSOLoginDialog(PERMISSIONS);
		Intent proxyStarter = shadowOf(activity).getNextStartedActivity();
		FacebookProxyActivity proxy = Robolectric.buildActivity(FacebookProxyActivity.class, proxyStarter).setup().get();
		ShadowActivity.IntentForResult signIn = shadowOf(proxy).getNextStartedActivityForResult();
		assertEquals(32665, signIn.requestCode);
		assertEquals("com.facebook.katana", signIn.intent.getComponent().getPackageName());

		// An OK result carrying access_token and expires_in finishes the proxy and becomes the
		// plugin's session token.
		Intent answer = new Intent().putExtra("access_token", "sso-token").putExtra("expires_in", "3600");
		shadowOf(proxy).receiveResult(signIn.intent, Activity.RESULT_OK, answer);
		assertTrue(proxy.isFinishing());
		assertTrue(UnityPlayer.messages.contains("FacebookManager.facebookLoginSucceeded()"));
		assertEquals("sso-token", plugin.getSessionToken());

		UnityPlayer.messages.clear();
		// A second proxy built from the same intent and backed out of reports a cancelled login.
		FacebookProxyActivity backedOut = Robolectric.buildActivity(FacebookProxyActivity.class, proxyStarter).setup().get();
		backedOut.onBackPressed();
		assertTrue(UnityPlayer.messages.contains("FacebookManager.facebookLoginDidFail(Cancelled)"));
	}

	@Test
	public void logoutClearsTheSession() throws InterruptedException
	{
		login();
		// After logout the session is invalid, and a fresh init does not bring it back, so the
		// saved copy is cleared as well.
		plugin.logout();
		await("FacebookManager.facebookDidLogout()");
		assertFalse(plugin.isSessionValid());
		plugin.init("app");
		assertFalse(plugin.isSessionValid());
	}

	@Test
	public void extendAccessTokenNeedsASession()
	{
		// Without a login, extending fails at once with a fixed reason.
		plugin.extendAccessToken();
		assertEquals("[FacebookManager.facebookFailedToExtendToken(No valid session to extend)]", UnityPlayer.messages.toString());
		login();
		UnityPlayer.messages.clear();
		plugin.extendAccessToken();
		// The new expiry in the message must equal what a later init restores into _facebook, so
		// the extended value is also saved.
		String extended = UnityPlayer.messages.get(0);
		assertTrue(extended.matches("FacebookManager\\.facebookDidExtendToken\\(\\d+\\)"));

		plugin.init("app");
		assertEquals(extended, "FacebookManager.facebookDidExtendToken(" + plugin._facebook.getAccessExpires() + ")");
	}

	@Test
	public void dialogResultIsSentAsQueryString()
	{
		Bundle params = new Bundle();
		params.putString("a", "1");
		params.putString("b", "2");
		// A positive answer gives two messages, the Bundle as the query string a=1&b=2 and then
		// didComplete; the same dialog answered negatively gives didNotComplete.
		plugin.showDialog("feed", params);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		plugin.showDialog("feed", params);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[FacebookManager.facebookDialogDidCompleteWithUrl(a=1&b=2), FacebookManager.facebookDialogDidComplete(), "
				+ "FacebookManager.facebookDialogDidNotComplete()]", UnityPlayer.messages.toString());
	}

	@Test
	public void requestsNeedASession() throws InterruptedException
	{
		// Without a session the graph request fails; after login a POST comes back as JSON of
		// endpoint, path, method and params, with the path's slash escaped as \/.
		plugin.graphRequest("me", "GET", null);
		await("FacebookManager.facebookCustomRequestDidFail(An active access token is needed for this request)");

		login();
		Bundle params = new Bundle();
		params.putString("message", "hi");
		plugin.graphRequest("me/feed", "POST", params);
		await("facebookDidReceiveCustomRequest({\"endpoint\":\"graph\",\"path\":\"me\\/feed\",\"method\":\"POST\",\"params\":{\"message\":\"hi\"}})");
	}
}
