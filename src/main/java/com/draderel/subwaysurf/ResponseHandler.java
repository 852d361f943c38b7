/*
 * Static relay between BillingService and one PurchaseObserver. Each entry point wraps its answer
 * in an Answer lambda, and post() queues it on whichever observer is registered at that moment.
 */
package com.draderel.subwaysurf;

import java.util.ArrayList;

/**
 * Hands each answer of the billing service to the registered observer, on the observer's Handler.
 * Answers that arrive while no observer is registered are dropped.
 */
public class ResponseHandler
{
	private interface Answer {
		void deliver(PurchaseObserver observer);
	}

	/**
	 * A later register replaces the earlier observer, and register(null) stops delivery.
	 */
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	private static synchronized void post(final Answer answer) {
		// Read under the class lock and captured, so an answer queued before a re-register still
		// goes to the observer it was queued for.
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(() -> answer.deliver(observer));
		}
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		post(o -> o.onBillingSupported(supported));
	}

	static void purchaseResponse(final String orderId, final Consts.PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		// The quantity is fixed at 1.
		post(o -> o.onPurchaseStateChange(orderId, purchaseState, productId, 1, purchaseTime, developerPayload));
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		post(o -> o.onRequestPurchaseResponse(request, responseCode));
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		post(o -> o.onRestoreTransactionsResponse(request, responseCode));
	}

	static void responseCodeReceived(final BillingService.ConfirmNotifications request, final Consts.ResponseCode responseCode) {
		post(o -> o.onConfirmationResponse(request, responseCode));
		// A failed confirmation posts two answers, the response first and the failure after it,
		// and the Handler runs them in that order.
		if (responseCode != Consts.ResponseCode.RESULT_OK) {
			post(o -> o.onConfirmationFail(request.mProductIds));
		}
	}

	static void serviceDisconnected() {
		post(o -> o.onServiceDisconnect());
	}
}
