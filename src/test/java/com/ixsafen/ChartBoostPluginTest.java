/*
 * Robolectric tests of the plugin returned by ChartBoostPlugin.instance(). Interstitials and
 * more-apps panels are cached, shown as AlertDialogs and answered by pressing a button, and each
 * outcome is checked as text in UnityPlayer.messages. init() builds a UnityPlayerActivity and
 * initialises the plugin before clearing the messages.
 */
package com.ixsafen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartBoostPluginTest
{
	private final ChartBoostPlugin plugin = ChartBoostPlugin.instance();

	@Before
	public void init()
	{
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		plugin.init("app-id", "app-signature");
		UnityPlayer.messages.clear();
	}

	/** Presses a dialog button, or cancels the dialog for 0. */
	private static void press(int button)
	{
		// The DialogInterface button constants are negative, so 0 is free to stand for cancelling
		// the dialog.
		if (button == 0)
			ShadowAlertDialog.getLatestDialog().cancel();
		else
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Idling runs the work queued by the click or cancel, so the plugin's message is sent
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cachedInterstitialIsShownThenClickedOrClosedOrDismissed()
	{
		plugin.cacheInterstitial("level");
		assertTrue(plugin.hasCachedInterstitial("level"));
		plugin.showInterstitial("level");
		// Showing an interstitial uses up the cache entry for that location.
		assertFalse(plugin.hasCachedInterstitial("level"));
		press(DialogInterface.BUTTON_POSITIVE);

		// A null cache location and an empty show location are expected to match, because this
		// show ends in close rather than in a load failure.
		plugin.cacheInterstitial(null);
		plugin.showInterstitial("");
		press(DialogInterface.BUTTON_NEGATIVE);

		plugin.cacheInterstitial("level");
		plugin.showInterstitial("level");
		press(0);
		// Positive maps to click, negative to close and cancel to dismiss, in the order they were
		// pressed.
		assertEquals("[ChartBoostAndroidManager.didFinishInterstitial(click), ChartBoostAndroidManager.didFinishInterstitial(close), "
				+ "ChartBoostAndroidManager.didFinishInterstitial(dismiss)]", UnityPlayer.messages.toString());
	}

	@Test
	public void interstitialWithNothingCachedFailsToLoad()
	{
		plugin.showInterstitial("shop");
		assertEquals("[ChartBoostAndroidManager.didFailToLoadInterstitial()]", UnityPlayer.messages.toString());
	}

	@Test
	public void moreAppsAreCachedShownAndClosed()
	{
		// The first show comes before any cache and yields didFailToLoadMoreApps; the second finds
		// the cache.
		plugin.showMoreApps();
		plugin.cacheMoreApps();
		assertTrue(plugin.hasCachedMoreApps());
		plugin.showMoreApps();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[ChartBoostAndroidManager.didFailToLoadMoreApps(), ChartBoostAndroidManager.didFinishMoreApps(close)]",
				UnityPlayer.messages.toString());
	}
}
