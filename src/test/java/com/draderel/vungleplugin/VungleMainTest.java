/*
 * Robolectric tests of what VungleMain sends to Unity. init() builds a UnityPlayerActivity,
 * initialises the plugin, and clears UnityPlayer.messages so that each test sees only its own
 * messages.
 */
package com.draderel.vungleplugin;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VungleMainTest
{
	@Before
	public void init()
	{
		Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		VungleMain.Init(activity);
		VungleMain.initVungleWithOptions("app", 30, 1);
		UnityPlayer.messages.clear();
	}

	@Test
	public void incentivizedAdReportsStartFractionAndEnd()
	{
		assertTrue(VungleMain.isVideoAvailable());
		assertTrue(VungleMain.displayIncentivizedAdvert(true));
		// No looper idle is needed here, because the messages are present when the call returns;
		// with true, the played fraction is 5000/15000, about 0.333.
		assertEquals("[VungleManager.vungleViewWillAppear(), VungleManager.vungleMoviePlayed(" + (5000.0 / 15000.0)
				+ "), VungleManager.vungleViewDidDisappear()]", UnityPlayer.messages.toString());
	}

	@Test
	public void pausedAdIsRefusedUntilResumeAndSoundIsKept()
	{
		// While paused, the ad is refused and nothing is sent; after resume the same call
		// succeeds, and with false its second message carries 1.0.
		VungleMain.VungleOnPause();
		assertFalse(VungleMain.displayIncentivizedAdvert(false));
		assertTrue(UnityPlayer.messages.isEmpty());
		VungleMain.VungleOnResume();
		assertTrue(VungleMain.displayIncentivizedAdvert(false));
		assertEquals("VungleManager.vungleMoviePlayed(1.0)", UnityPlayer.messages.get(1));

		VungleMain.VungleSetSound(false);
		assertFalse(VungleMain.VungleIsSoundEnabled());
		VungleMain.VungleSetSound(true);
		assertTrue(VungleMain.VungleIsSoundEnabled());
	}
}
