/*
 * Thin static wrapper that lets Unity scripts drive the VunglePub SDK. Init stores the activity
 * and application context. initVungle and initVungleWithOptions use that stored context, so Init
 * must run first. Each init call also installs an event listener that forwards ad start, ad end
 * and view progress to the Unity object named by callbackObjectName.
 */
package com.draderel.vungleplugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vungle.sdk.VunglePub;

public class VungleMain
{
	private static final String TAG = "VunglePlugin";

	private static Context context;
	private static Activity activity;
	public static VungleMain instance;
    /**
     * Public and read each time a message is sent, so changing it redirects later callbacks.
     */
    public static String callbackObjectName = "VungleManager";

	public VungleMain(Activity a)
	{
		activity = a;
		context = a.getApplicationContext();
		
		Log.d(TAG,"VungleMain started");
	}
	public static void initVungle( String vungleAppId )
	{
        // Uses the static context, which stays null until Init has run.
        VunglePub.init(context,vungleAppId);
        // Each initVungle or initVungleWithOptions call replaces the listener through
        // setEventListener.
        addEventHandler();
	}
    public static void initVungleWithOptions( String vungleAppId, int age, int gender ) {
        VunglePub.init(context, vungleAppId,age,gender);
        addEventHandler();
    }
    public static boolean displayIncentivizedAdvert( boolean special ) {
        // Returns false without asking the SDK to display when no video is available.
        if( isVideoAvailable())
            return VunglePub.displayIncentivizedAdvert(special);
        else
            return false;
    }
    public static boolean isVideoAvailable()
    {
        return VunglePub.isVideoAvailable();
    }
    public static void VungleOnPause() {
        VunglePub.onPause();
    }
    public static void VungleOnResume()
    {
        VunglePub.onResume();
    }
    public static void VungleSetSound( boolean enabled ) {
        VunglePub.setSoundEnabled(enabled);
    }
    public static boolean VungleIsSoundEnabled() {
        return VunglePub.getSoundEnabled();
    }
    /**
     * Leaves the static activity and context untouched, so it does not replace Init.
     */
    public VungleMain(){}
	public static void Init(Activity a)
	{
		// Later calls keep the first instance and ignore the new activity.
		if(instance == null)
		{
			instance = new VungleMain(a);

		}
	}

    private static void addEventHandler() {
        VunglePub.setEventListener(new VunglePub.EventListener() {

            @Override
            public void onVungleView(double watchedInMillis, double totalInMillis) {
                // Unity receives the watched fraction as a decimal string, so 15000 of 30000 sends
                // "0.5".
                Log.i(TAG, "User just watched " + watchedInMillis + " seconds of a " + totalInMillis + " second ad.");
                // the fraction viewed is watchedInMillis/totalInMillis

                UnityPlayer.UnitySendMessage(callbackObjectName,"vungleMoviePlayed",""+watchedInMillis/totalInMillis);
            }

            @Override
            public void onVungleAdStart() {
                Log.i(TAG, "An advertisement just started.");

                // Start and end messages carry an empty string.
                UnityPlayer.UnitySendMessage(callbackObjectName,"vungleViewWillAppear","");
            }

            @Override
            public void onVungleAdEnd() {
                Log.i(TAG, "An advertisement just ended.");

                UnityPlayer.UnitySendMessage(callbackObjectName, "vungleViewDidDisappear", "");

            }

        });
    }
}
