/*
 * Wraps the store's MarketBillingService. Each request is a BillingRequest whose run() sends it,
 * turns the int reply into a ResponseCode and passes that to ResponseHandler, which posts it to
 * the registered observer. setContext must bind the service before any request, because every call
 * checks mService, and unbind or a disconnect clears it again. Order changes come in through the
 * listener callback onPurchaseStateChanged, which reports each order and then confirms the
 * notified ones with a ConfirmNotifications request.
 */
package com.draderel.subwaysurf;

import android.content.Context;
import android.util.Log;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends billing requests to the store's billing service and hands every answer on through
 * ResponseHandler.
 */
public class BillingService implements MarketBillingService.Listener
{
	private static final String TAG = "BillingService";

	/**
	 * Null until setContext binds, and again after unbind or a disconnect; while it is null,
	 * requests answer RESULT_SERVICE_UNAVAILABLE and checkBillingSupported returns false.
	 */
	private MarketBillingService mService;

	abstract class BillingRequest {
		abstract int send(MarketBillingService service);

		abstract void responseCodeReceived(Consts.ResponseCode responseCode);

		/** A request while the store's service is not bound is answered RESULT_SERVICE_UNAVAILABLE. */
		boolean run() {
			Consts.ResponseCode responseCode = mService == null ? Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE
					: Consts.ResponseCode.valueOf(send(mService));
			Log.d(TAG, getClass().getSimpleName() + " answered " + responseCode);
			responseCodeReceived(responseCode);
			// True means the request reached the service, not that it succeeded:
			// RESULT_USER_CANCELED still returns true.
			return responseCode != Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE;
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		int send(MarketBillingService service) {
			return service.requestPurchase(mProductId, mDeveloperPayload);
		}

		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		int send(MarketBillingService service) {
			return service.restoreTransactions();
		}

		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class ConfirmNotifications extends BillingRequest {
		public final String[] mNotifyIds;
		/**
		 * Kept beside the notify ids so that a failed confirmation can name its products to
		 * onConfirmationFail.
		 */
		public final ArrayList<String> mProductIds;

		public ConfirmNotifications(String[] notifyIds, ArrayList<String> productIds) {
			mNotifyIds = notifyIds;
			mProductIds = productIds;
		}

		int send(MarketBillingService service) {
			return service.confirmNotifications(mNotifyIds);
		}

		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		// Registers this object as the listener that receives order changes and disconnects.
		mService = MarketBillingService.bind(this);
	}

	public boolean checkBillingSupported() {
		if (mService == null) {
			return false;
		}
		int responseCode = mService.checkBillingSupported();
		// The answer goes to the observer, and true only says the question was asked: a reply of 3
		// is RESULT_BILLING_UNAVAILABLE, so the observer gets false while this still returns true.
		ResponseHandler.checkBillingSupportedResponse(Consts.ResponseCode.valueOf(responseCode) == Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).run();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().run();
	}

	public void unbind() {
		if (mService != null) {
			mService.unbind();
			// Cleared so that later calls see no service instead of an unbound one.
			mService = null;
		}
	}

	/** Each order's state goes to the observer; orders that carry a notification are then confirmed. */
	public void onPurchaseStateChanged(List<MarketBillingService.Order> orders) {
		ArrayList<String> notifyIds = new ArrayList<String>();
		ArrayList<String> productIds = new ArrayList<String>();
		for (MarketBillingService.Order order : orders) {
			// States outside the enum read as CANCELED.
			ResponseHandler.purchaseResponse(order.orderId, Consts.PurchaseState.valueOf(order.purchaseState),
					order.productId, order.purchaseTime, order.developerPayload);
			// Orders without a notification id are reported but never confirmed.
			if (order.notificationId != null) {
				notifyIds.add(order.notificationId);
				productIds.add(order.productId);
			}
		}
		if (!notifyIds.isEmpty()) {
			// The two lists were filled together, so position i in each belongs to the same order.
			new ConfirmNotifications(notifyIds.toArray(new String[0]), productIds).run();
		}
	}

	public void onServiceDisconnected() {
		// Requests after this answer RESULT_SERVICE_UNAVAILABLE until setContext binds again.
		mService = null;
		ResponseHandler.serviceDisconnected();
	}
}
