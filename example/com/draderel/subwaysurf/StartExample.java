/*
 * Runs the app's launcher activity under Robolectric and takes the host's part. It calls each
 * plugin bridge the way scripts would, steps the main looper so that posted work runs, and prints
 * what comes back. start() launches the activity, then runs billing, video ads, interstitials,
 * sign-in, ad serving and the fold view in that order, and closes the app last. Dialogs are
 * answered by clicking buttons on the latest AlertDialog, and replies to Unity are awaited by
 * counting entries in UnityPlayer.messages. The helpers press, await and idle all step the one
 * shared main looper, so a step's queued work has run before the next step reads a result.
 */
package com.draderel.subwaysurf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import adserver.AdServer;

import com.draderel.vungleplugin.VungleMain;
import com.ixsafen.ChartBoostPlugin;
import com.ixsafen.FacebookPlugin;
import com.ixsafen.FacebookProxyActivity;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.sytetia.fold.ui.FoldView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the Unity host's part. It launches the game activity, makes the calls that Unity
 * scripts make on each bridge, and prints what the bridges send back to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		// Android starts the manifest's launcher activity.
		Context app = RuntimeEnvironment.getApplication();
		// The intent names the activity the manifest declares as launcher, so this starts whatever
		// class is declared there; with no launcher declared the intent is null and the next line
		// throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the declared launcher is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, post-create, resume and visible; the
		// cast requires the launcher to be RRAndroidPluginActivity.
		RRAndroidPluginActivity activity = (RRAndroidPluginActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("started " + activity.getClass().getSimpleName());

		// Every step uses the same activity and main looper, and each one leaves its queued work
		// run before the next starts.
		billing();
		videoAds();
		interstitials();
		signIn(activity);
		adServing(activity);
		foldView(activity);

		// CloseApplication is static and takes no activity, so the printout checks whether it
		// finished this one.
		RRAndroidPluginActivity.CloseApplication();
		System.out.println("activity finishing: " + activity.isFinishing());
	}

	private void billing()
	{
		System.out.println("IsBillingSupported: " + InAppBillingManager.IsBillingSupported());
		// Idling after each call runs whatever the call posted to the main looper before the next
		// call is made.
		idle();
		System.out.println("BuyItem coins: " + InAppBillingManager.BuyItem("coins"));
		idle();
		System.out.println("RestoreTransactions: " + InAppBillingManager.RestoreTransactions());
		idle();
	}

	private void videoAds()
	{
		VungleMain.Init(UnityPlayer.currentActivity);
		// Asked before initVungle so the printout shows the state before init.
		System.out.println("isVideoAvailable before init: " + VungleMain.isVideoAvailable());
		VungleMain.initVungle("vungle-app");
		VungleMain.initVungleWithOptions("vungle-app", 25, 1);
		VungleMain.VungleSetSound(false);
		System.out.println("sound on: " + VungleMain.VungleIsSoundEnabled());
		// Sound is read back while off, then switched on again for the rest of the run.
		VungleMain.VungleSetSound(true);
		// Availability is printed while paused and again after resume, so both states are
		// compared.
		VungleMain.VungleOnPause();
		System.out.println("isVideoAvailable while paused: " + VungleMain.isVideoAvailable());
		VungleMain.VungleOnResume();
		System.out.println("isVideoAvailable: " + VungleMain.isVideoAvailable());
		// The same ad is asked for with and without the close button, as the printout labels show.
		System.out.println("displayIncentivizedAdvert (close button): " + VungleMain.displayIncentivizedAdvert(true));
		System.out.println("displayIncentivizedAdvert: " + VungleMain.displayIncentivizedAdvert(false));
	}

	private void interstitials()
	{
		ChartBoostPlugin chartBoost = ChartBoostPlugin.instance();
		chartBoost.init("chartboost-app", "chartboost-signature");
		chartBoost.showInterstitial("shop");
		chartBoost.cacheInterstitial("level-end");
		// Caching first lets the check report on the placement that the show call below then uses.
		System.out.println("hasCachedInterstitial level-end: " + chartBoost.hasCachedInterstitial("level-end"));
		chartBoost.showInterstitial("level-end");
		// The user clicks the shown ad.
		press(DialogInterface.BUTTON_POSITIVE);
		chartBoost.cacheMoreApps();
		System.out.println("hasCachedMoreApps: " + chartBoost.hasCachedMoreApps());
		chartBoost.showMoreApps();
		// The user closes the more-apps page.
		press(DialogInterface.BUTTON_NEGATIVE);
	}

	private void signIn(RRAndroidPluginActivity activity)
	{
		// The same permissions serve both the dialog login here and the SSO login below.
		String[] permissions = { "email", "publish_stream" };
		FacebookPlugin facebook = FacebookPlugin.instance();
		facebook.init("facebook-app");
		facebook.showLoginDialog(permissions);
		// The user confirms the login dialog.
		press(DialogInterface.BUTTON_POSITIVE);
		// Read after the positive click, so this shows the session the login dialog produced.
		System.out.println("isSessionValid: " + facebook.isSessionValid() + ", token: " + facebook.getSessionToken());

		Bundle params = new Bundle();
		params.putString("name", "Player");
		params.putString("caption", "High score");
		facebook.showDialog("feed", params);
		press(DialogInterface.BUTTON_POSITIVE);

		// Null params sends the graph request with none; await then expects two messages with that
		// name, one for each of the two requests.
		facebook.graphRequest("me", "GET", null);
		Bundle rest = new Bundle();
		rest.putString("method", "users.getInfo");
		facebook.restRequest("POST", rest);
		await(2, "facebookDidReceiveCustomRequest");
		// The token extension is not awaited; logout is, through its own message.
		facebook.extendAccessToken();
		facebook.logout();
		await(1, "facebookDidLogout");
		System.out.println("isSessionValid after logout: " + facebook.isSessionValid());

		// The sign-in app is installed, so the SSO login goes through it.
		PackageInfo signInApp = new PackageInfo();
		// Registering this package name makes the plugin find the sign-in app installed, so
		// showSSOLoginDialog takes the app route.
		signInApp.packageName = "com.facebook.katana";
		shadowOf(activity.getPackageManager()).installPackage(signInApp);
		facebook.showSSOLoginDialog(permissions);
		// Robolectric records started activities instead of running them, so the intent the host
		// started is taken from its list and used to build the proxy.
		FacebookProxyActivity proxy = Robolectric.buildActivity(FacebookProxyActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		// The proxy in turn starts the sign-in app for a result; receiveResult feeds the reply
		// below to the proxy as that result.
		Intent signIn = shadowOf(proxy).getNextStartedActivityForResult().intent;
		// The sign-in app answers with a token.
		shadowOf(proxy).receiveResult(signIn, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "sso-token").putExtra("expires_in", "3600"));
		System.out.println("SSO isSessionValid: " + facebook.isSessionValid() + ", token: " + facebook.getSessionToken());
	}

	private void adServing(RRAndroidPluginActivity activity) throws Exception
	{
		// The device state Robolectric lacks: free space and a connected network.
		ShadowStatFs.registerStats(activity.getFilesDir(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected wifi network as the active one.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// server.served collects the requests it answered; they are printed at the end.
		AdServer server = AdServer.start();
		// Sends Log output to stdout so the ad library's log lines appear in the run; it is reset
		// to null afterwards.
		ShadowLog.stream = System.out;

		AdColony.configure(activity, "app-id", "zone-video", "zone-reward");
		// Polls up to 1000 times at 10 ms, about ten seconds, for the configure refresh to make a
		// video ready; the loop ends with no error if none does.
		for (int i = 0; i < 1000 && !AdColony.isVideoAvailable(); i++)
			Thread.sleep(10);
		// Lets the downloads the refresh started finish before availability is printed.
		quiet(server);
		System.out.println("AdColony isVideoAvailable: " + AdColony.isVideoAvailable());
		System.out.println("AdColonyVideoAd show: " + new AdColonyVideoAd("zone-reward").show());
		// show() submits reports, so the server is again left to go quiet before its list is read.
		quiet(server);
		idle();

		ShadowLog.stream = null;
		for (String request : server.served)
			System.out.println("ad server served: " + request);
		server.stop();
	}

	/** Waits until the ad server has had no request for half a second. */
	private static void quiet(AdServer server) throws InterruptedException
	{
		// seen starts at -1 so the first check never matches; with 0 requests throughout, seen
		// becomes 0, one 500 ms sleep passes, size is still 0 and the loop ends.
		for (int seen = -1; seen != server.served.size(); Thread.sleep(500))
			seen = server.served.size();
	}

	private static void press(int button)
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** Idles the main looper until count messages with the name have reached Unity. */
	private static void await(int count, String name)
	{
		// At most 500 rounds of a 10 ms sleep plus an idle; if the count is never reached it
		// returns anyway, and the caller's next printout shows the result.
		for (int i = 0; i < 500; i++)
		{
			int seen = 0;
			// The scan holds the list's own lock, so the count is taken from one consistent state
			// of the list.
			synchronized (UnityPlayer.messages)
			{
				for (String m : UnityPlayer.messages)
					if (m.contains(name))
						seen++;
			}
			if (seen >= count)
				return;
			// An interrupt ends the wait early.
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }
			// Each round idles the main looper so replies posted there can reach the list.
			idle();
		}
	}

	private void foldView(RRAndroidPluginActivity activity)
	{
		FoldView fold = new FoldView(activity);
		fold.setTitle("Missions");
		fold.setTitleColor(Color.WHITE);
		fold.setTitleSize(18);
		Bitmap arrow = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		arrow.eraseColor(Color.YELLOW);
		fold.setArrowBitmap(arrow);
		fold.fillBackground(Color.DKGRAY, 4);
		TextView content = new TextView(activity);
		content.setText("Collect 50 coins");
		fold.setContent(content);
		// Replacing the content view attaches the fold view, which isShown needs for a true
		// answer.
		activity.setContentView(fold, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Takes the header to be the fold view's first child and a ViewGroup; the cast throws
		// otherwise.
		ViewGroup header = (ViewGroup) fold.getChildAt(0);
		System.out.println("FoldView content shown: " + content.isShown());
		// The content's visibility is printed before the taps and after each of the two taps.
		header.performClick();
		System.out.println("FoldView header tapped, content shown: " + content.isShown());
		header.performClick();
		System.out.println("FoldView header tapped, content shown: " + content.isShown());
	}

	static void idle()
	{
		// Runs every message on the main looper that is due now, including ones that those
		// messages post.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
