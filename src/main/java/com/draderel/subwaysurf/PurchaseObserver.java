/*
 * Subclasses implement one callback per kind of answer. ResponseHandler reaches them only through
 * post, so each callback runs later on the looper of the Handler passed in, never inline inside
 * the billing call.
 */
package com.draderel.subwaysurf;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Receives the billing answers that ResponseHandler hands on, each one run on the observer's
 * Handler. The activity is the one the purchases are made from; answers need only the Handler.
 */
public abstract class PurchaseObserver
{
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * Calls from ResponseHandler always pass a quantity of 1.
	 */
	public abstract void onPurchaseStateChange(String orderId, Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	public abstract void onConfirmationResponse(BillingService.ConfirmNotifications request, Consts.ResponseCode responseCode);

	/**
	 * Gets the product ids of a confirmation whose reply was not RESULT_OK; it is posted right
	 * after onConfirmationResponse.
	 */
	public abstract void onConfirmationFail(ArrayList<String> productIds);

	public abstract void onServiceDisconnect();

	void post(Runnable r) {
		// Queues the runnable on the Handler's thread and returns at once.
		mHandler.post(r);
	}
}
