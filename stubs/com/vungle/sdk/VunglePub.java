// Stand-in for the video-ad service's SDK, which is not rebuilt here. No video is available
// before init. A displayed ad is 15 seconds long: with the close button the user closes it after
// 5 seconds, without it the user watches it to the end. The listener hears start, how much was
// watched, and end.
package com.vungle.sdk;

import android.content.Context;

public class VunglePub
{
	public interface EventListener
	{
		void onVungleView(double watchedInMillis, double totalInMillis);

		void onVungleAdStart();

		void onVungleAdEnd();
	}

	static final double AD_MILLIS = 15000;
	static final double CLOSED_AFTER_MILLIS = 5000;

	private static String appId;
	private static boolean soundEnabled = true;
	private static boolean paused;
	private static EventListener listener;

	public static void init(Context context, String vungleAppId)
	{
		appId = vungleAppId;
	}

	public static void init(Context context, String vungleAppId, int age, int gender)
	{
		init(context, vungleAppId);
	}

	public static boolean isVideoAvailable()
	{
		return appId != null && !paused;
	}

	public static boolean displayIncentivizedAdvert(boolean showClose)
	{
		if (!isVideoAvailable())
			return false;
		EventListener l = listener;
		if (l != null)
		{
			l.onVungleAdStart();
			l.onVungleView(showClose ? CLOSED_AFTER_MILLIS : AD_MILLIS, AD_MILLIS);
			l.onVungleAdEnd();
		}
		return true;
	}

	public static void onPause()
	{
		paused = true;
	}

	public static void onResume()
	{
		paused = false;
	}

	public static void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
	}

	public static boolean getSoundEnabled()
	{
		return soundEnabled;
	}

	public static void setEventListener(EventListener eventListener)
	{
		listener = eventListener;
	}
}
