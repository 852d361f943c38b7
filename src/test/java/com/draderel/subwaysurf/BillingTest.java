/*
 * Robolectric tests of InAppBillingManager as driven through RRAndroidPluginActivity, checked by
 * the strings collected in UnityPlayer.messages. start() resets the manager's static state before
 * the activity is built, and stop() calls Stop after every test. Tests idle the main looper after
 * each request so that queued work runs before the messages are checked.
 */
package com.draderel.subwaysurf;

import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	private ActivityController<RRAndroidPluginActivity> controller;

	@Before
	public void start() throws Exception
	{
		// The flag is reset by reflection so that every test starts with support not yet granted,
		// whatever an earlier test left behind.
		Field support = InAppBillingManager.class.getDeclaredField("hasBillingSupport");
		support.setAccessible(true);
		support.set(null, false);
		// Cleared so that the activity built next creates a new manager instead of keeping the one
		// from the previous test.
		InAppBillingManager.sInstance = null;
		UnityPlayer.messages.clear();
		controller = Robolectric.buildActivity(RRAndroidPluginActivity.class).setup();
	}

	@After
	public void stop()
	{
		InAppBillingManager.Stop();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * After IsBillingSupported and an idle, BuyItem and RestoreTransactions are accepted;
	 * requestsBeforeSupportAreRefused shows that they are refused without this step.
	 */
	private void supported()
	{
		assertTrue(InAppBillingManager.IsBillingSupported());
		idle();
	}

	@Test
	public void startKeepsOneManagerIgnoresBackAndClosesApplication()
	{
		// Building a second activity leaves the static manager in place rather than replacing it.
		InAppBillingManager first = InAppBillingManager.sInstance;
		Robolectric.buildActivity(RRAndroidPluginActivity.class).setup();
		assertSame(first, InAppBillingManager.sInstance);

		controller.get().onBackPressed();
		assertFalse(controller.get().isFinishing());

		// CloseApplication both drops the manager and finishes UnityPlayer.currentActivity.
		RRAndroidPluginActivity.CloseApplication();
		assertEquals(null, InAppBillingManager.sInstance);
		assertTrue(UnityPlayer.currentActivity.isFinishing());
	}

	@Test
	public void unpaidPurchaseIsCancelled()
	{
		supported();
		// Only items passed to MarketBillingService.markPaid count as paid; "coins" was not, so
		// the purchase ends as a user cancel.
		assertTrue(InAppBillingManager.BuyItem("coins"));
		idle();
		assertEquals("[RRInappBillingCallback.RequestProductCancelled(RESULT_USER_CANCELED)]", UnityPlayer.messages.toString());
	}

	@Test
	public void paidPurchaseIsReportedConfirmedAndRestored()
	{
		MarketBillingService.markPaid("gems");
		supported();
		assertTrue(InAppBillingManager.BuyItem("gems"));
		idle();
		// A paid item gives exactly two messages: the purchase reply, then the purchase state with
		// a generated order id and the item.
		assertEquals(2, UnityPlayer.messages.size());
		assertEquals("RRInappBillingCallback.RequestProductPurchased(gems)", UnityPlayer.messages.get(0));
		assertTrue(UnityPlayer.messages.get(1).matches("RRInappBillingCallback\\.PurchaseStatePurchased\\(order-\\d+,gems\\)"));

		UnityPlayer.messages.clear();
		// Restore reports RESULT_OK first and then lists the purchase again, and no
		// ConfirmationFailed may appear among the messages.
		assertTrue(InAppBillingManager.RestoreTransactions());
		idle();
		assertEquals("RRInappBillingCallback.RestoreFinished(RESULT_OK)", UnityPlayer.messages.get(0));
		assertTrue(UnityPlayer.messages.toString().matches(".*RRInappBillingCallback\\.PurchaseStatePurchased\\(order-\\d+,gems\\).*"));
		assertFalse(UnityPlayer.messages.toString().contains("ConfirmationFailed"));
	}

	@Test
	public void requestsBeforeSupportAreRefused()
	{
		// Without a prior IsBillingSupported both calls return false and queue nothing, so idling
		// yields no message.
		assertFalse(InAppBillingManager.BuyItem("coins"));
		assertFalse(InAppBillingManager.RestoreTransactions());
		idle();
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void stopThenInitBindsAgain()
	{
		supported();
		InAppBillingManager before = InAppBillingManager.sInstance;
		// Stop followed by Init with the same activity builds a new manager, and that manager can
		// still buy.
		InAppBillingManager.Stop();
		InAppBillingManager.Init(controller.get());
		assertNotSame(before, InAppBillingManager.sInstance);
		assertTrue(InAppBillingManager.BuyItem("coins"));
		idle();
		assertEquals("[RRInappBillingCallback.RequestProductCancelled(RESULT_USER_CANCELED)]", UnityPlayer.messages.toString());
	}

	@Test
	public void disconnectCancelsAndFailsConfirmation()
	{
		MarketBillingService.markPaid("boots");
		supported();
		assertTrue(InAppBillingManager.BuyItem("boots"));
		// Shutting the service down before idling turns the pending purchase into a disconnect
		// cancel and ends with a failed confirmation of the paid item; afterwards restore is
		// refused with RESULT_SERVICE_UNAVAILABLE.
		MarketBillingService.shutDown();
		idle();
		assertTrue(UnityPlayer.messages.contains("RRInappBillingCallback.RequestProductCancelled(Billing Service Disconnected)"));
		assertEquals("RRInappBillingCallback.ConfirmationFailed(boots)", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));

		UnityPlayer.messages.clear();
		assertFalse(InAppBillingManager.RestoreTransactions());
		idle();
		assertEquals("[RRInappBillingCallback.RestoreFailure(RESULT_SERVICE_UNAVAILABLE)]", UnityPlayer.messages.toString());
	}
}
