/*
 * Bridges Unity script calls to an in-app billing service and reports the results back to Unity.
 * Init builds one shared instance: it keeps the activity and application context in static fields,
 * creates the BillingService, and registers a PurchaseObserver subclass with ResponseHandler.
 * BuyItem and RestoreTransactions only go through after the observer's onBillingSupported callback
 * has set hasBillingSupport to true. Each observer callback becomes a UnitySendMessage to the
 * "RRInappBillingCallback" object, with the method name telling the outcome. Stop unbinds the
 * service and drops the instance, so a later Init starts over.
 */
package com.draderel.subwaysurf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class InAppBillingManager
{
	private static final String TAG = "InAppBillingManager";
	private BillingService billingService;
	private InAppPurchaseObserver inAppBillingPurchaseObserver;
	/**
	 * Starts false and is set only in onBillingSupported. Until that callback reports support,
	 * BuyItem and RestoreTransactions log and return false.
	 */
	private static boolean hasBillingSupport = false;

	private static Context context;
	/**
	 * Static so the inner observer's constructor can pass it to its PurchaseObserver superclass.
	 */
	private static Activity activity;
	private SharedPreferences prefs;
	private Handler handler;
	
	/**
	 * Created by Init and cleared by Stop. Every static entry point except Init and Stop
	 * dereferences it, so Init must run first.
	 */
	public static InAppBillingManager sInstance;
    
	public InAppBillingManager(Activity a)
	{
		Log.d(TAG,"AndroidBilling: Starting billing service");
		activity = a;
		context = a.getApplicationContext();
		
		// Init billing library
		billingService = new BillingService();
		// Gets the application context, not the activity, so the service is not tied to this
		// activity instance.
		billingService.setContext(context);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// The Handler binds to the looper of the thread running this constructor. In
		// RRAndroidPluginActivity that thread is onCreate's.
		handler = new Handler();
		inAppBillingPurchaseObserver = new InAppPurchaseObserver(handler);
		// Without this registration, ResponseHandler has no observer to deliver purchase and
		// restore results to.
		ResponseHandler.register(inAppBillingPurchaseObserver);

		
		Log.d(TAG,"AndroidBilling: Billing service started");
	}
	public static void Init(Activity a)
	{
		// Later calls keep the first instance and ignore the new activity.
		if(sInstance == null)
		{
			sInstance = new InAppBillingManager(a);
		}
	}	
	public static void Stop()
	{
		Log.d(TAG,"AndroidBilling: Stopping billing service");
		if(sInstance!=null)
		{
			// Unbinds before clearing the reference, because the service is reachable only through
			// sInstance.
			sInstance.billingService.unbind();
			sInstance = null;
		}
		else
		{
			Log.d(TAG,"AndroidBilling: Stopping failed, never initialized");
		}
	}

	public static boolean IsBillingSupported()
	{
		// Returns the service's direct answer. hasBillingSupport, which gates purchases, is set
		// separately through the observer callback.
		return sInstance.billingService.checkBillingSupported();
	}
	public static boolean BuyItem(String productId)
	{
		boolean result = false;
		if(!hasBillingSupport)
		{
			Log.d(TAG,"AndroidBilling: No Billing Support Yet!");
		}
		else
		{
			try {
				Log.d(TAG,"AndroidBilling: 1. Starting to buy item");
				// Passes null as the developer payload. Any exception is printed and the method
				// returns false.
				result = sInstance.billingService.requestPurchase(productId, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}	
		}
        return result;		
	}
	public static boolean RestoreTransactions()
	{
		boolean result = false;
		if(!hasBillingSupport)
		{
			Log.d(TAG,"AndroidBilling: No Billing Support Yet!");
		}
		else
		{
			try {
				result = sInstance.billingService.restoreTransactions();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
        return result;
	}

	private class InAppPurchaseObserver extends PurchaseObserver {	
		public InAppPurchaseObserver(Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			hasBillingSupport = supported;
			if (supported)
			{
				Log.d(TAG,"AndroidBilling: Billing suported");
			}
			else
			{
				Log.d(TAG,"AndroidBilling: Billing NOT suported");
 			}
		}

		@Override
		public void onPurchaseStateChange(String orderId, Consts.PurchaseState purchaseState, String productId, int quantity, long purchaseTime, String developerPayload) {
			// Joins the two ids with a comma, so order "A1" for product "gems" sends "A1,gems".
			// Purchase states other than the three below send nothing.
			final String resstr = orderId + "," + productId;
			if(purchaseState == Consts.PurchaseState.PURCHASED)
				UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "PurchaseStatePurchased", resstr);
			else if(purchaseState == Consts.PurchaseState.CANCELED)
				UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "PurchaseStateCanceled", resstr);
			else if(purchaseState == Consts.PurchaseState.REFUNDED)
				UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "PurchaseStateRefunded", resstr);
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {				
				// On success Unity receives the product id. On a user cancel or any other code it
				// receives the response code's name.
				UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "RequestProductPurchased", request.mProductId);
			} else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED){
				UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "RequestProductCancelled", responseCode.toString());
			} else {
				UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "RequestProductFailed", responseCode.toString());
			}		 
		}

		@Override
		public void onConfirmationFail(ArrayList<String> productIds) {
			// Sends one ConfirmationFailed message per product id, so an empty list sends none.
			for(String id : productIds)
			{
				UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "ConfirmationFailed", id);
			}
		}
		@Override
		public void onServiceDisconnect() {
			// A disconnect reaches Unity through the same RequestProductCancelled method as a user
			// cancel, with a fixed text payload.
			UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "RequestProductCancelled", "Billing Service Disconnected");
		}
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "RestoreFinished", responseCode.toString());
			} else {
				Log.d(TAG,"AndroidBilling: RestoreTransactions error: " + responseCode);
				UnityPlayer.UnitySendMessage( "RRInappBillingCallback", "RestoreFailure", responseCode.toString());
			}			
		}

		@Override
		public void onConfirmationResponse(BillingService.ConfirmNotifications request, Consts.ResponseCode responseCode) {
			// A failed confirmation is only logged, and Unity gets no message.
			if (responseCode != Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG,"AndroidBilling: confirmation failed");
			}
		}
	}
}
