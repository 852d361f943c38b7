/*
 * Unity host activity that starts the billing manager in onCreate, ignores the back key, and
 * offers CloseApplication to stop billing and finish the current Unity activity.
 */
package com.draderel.subwaysurf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class RRAndroidPluginActivity extends UnityPlayerActivity {

	private final static String TAG = "RRAndroidPluginActivity";    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       
		// Runs after super.onCreate, so the manager's Handler is created on this activity's
		// thread.
		InAppBillingManager.Init(this);
        
        Log.d(TAG,"AndroidBilling: onCreate called!");
	}
	
    /**
     * Static so Unity scripts can call it. Billing is stopped before the activity finishes.
     */
    public static void CloseApplication()
    {
    	InAppBillingManager.Stop();
    	UnityPlayer.currentActivity.finish();
    }

    /**
     * The empty body skips super, so the back key does nothing.
     */
    @Override
	public void onBackPressed() {
		//Disable back button
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG,"AndroidBilling: onActivityResult");
    }

    @Override
    protected void onDestroy() {
    	Log.d(TAG,"AndroidBilling: onDestroy");
        super.onDestroy();
    }

}
