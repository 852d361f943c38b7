// Stand-in for the store's in-app billing service, which can't be had here. It answers unpaid:
// a purchase is answered RESULT_USER_CANCELED and owns nothing, unless a test's own call to
// markPaid has paid for that product. Billing is always supported.
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MarketBillingService
{
	// The store's numeric answers.
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ERROR = 6;
	public static final int PURCHASED = 0;

	public static class Order
	{
		public final String orderId;
		public final String productId;
		public final String notificationId;
		public final int purchaseState;
		public final long purchaseTime;
		public final String developerPayload;

		Order(String orderId, String productId, String notificationId, long purchaseTime, String developerPayload)
		{
			this.orderId = orderId;
			this.productId = productId;
			this.notificationId = notificationId;
			this.purchaseState = PURCHASED;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	/** What the store tells a bound app, as its broadcasts and service connection would. */
	public interface Listener
	{
		void onPurchaseStateChanged(List<Order> orders);

		void onServiceDisconnected();
	}

	private static final Set<String> paid = new HashSet<String>();
	private static final List<Order> owned = new ArrayList<Order>();
	private static final Set<String> unconfirmed = new HashSet<String>();
	private static final List<MarketBillingService> bound = new ArrayList<MarketBillingService>();
	private static int orders;

	private final Listener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	private MarketBillingService(Listener listener)
	{
		this.listener = listener;
	}

	/** Test-only: the user has paid for this product. */
	public static synchronized void markPaid(String productId)
	{
		paid.add(productId);
	}

	public static synchronized MarketBillingService bind(Listener listener)
	{
		MarketBillingService service = new MarketBillingService(listener);
		bound.add(service);
		return service;
	}

	public synchronized void unbind()
	{
		bound.remove(this);
	}

	/** The store's service goes away: every bound app is told. */
	public static void shutDown()
	{
		List<MarketBillingService> clients;
		synchronized (MarketBillingService.class)
		{
			clients = new ArrayList<MarketBillingService>(bound);
			bound.clear();
		}
		for (MarketBillingService client : clients)
			client.listener.onServiceDisconnected();
	}

	public int checkBillingSupported()
	{
		return RESULT_OK;
	}

	public int requestPurchase(String productId, String developerPayload)
	{
		synchronized (MarketBillingService.class)
		{
			if (!paid.contains(productId))
				return RESULT_USER_CANCELED;
			orders++;
			Order order = new Order("order-" + orders, productId, "notify-" + orders, System.currentTimeMillis(), developerPayload);
			owned.add(order);
			unconfirmed.add(order.notificationId);
			notifyLater(order);
			return RESULT_OK;
		}
	}

	public int restoreTransactions()
	{
		synchronized (MarketBillingService.class)
		{
			for (Order order : owned)
				notifyLater(new Order(order.orderId, order.productId, null, order.purchaseTime, order.developerPayload));
			return RESULT_OK;
		}
	}

	/** RESULT_ERROR when an id is not one the store is waiting to have confirmed. */
	public int confirmNotifications(String[] notificationIds)
	{
		synchronized (MarketBillingService.class)
		{
			for (String id : notificationIds)
				if (!unconfirmed.contains(id))
					return RESULT_ERROR;
			for (String id : notificationIds)
				unconfirmed.remove(id);
			return RESULT_OK;
		}
	}

	// The store's notification arrives later, as a broadcast would.
	private void notifyLater(final Order order)
	{
		main.post(new Runnable()
		{
			public void run()
			{
				List<Order> list = new ArrayList<Order>();
				list.add(order);
				listener.onPurchaseStateChanged(list);
			}
		});
	}
}
