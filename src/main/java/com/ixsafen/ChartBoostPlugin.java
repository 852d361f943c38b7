/*
 * Bridges the ChartBoost ad SDK to a Unity game. The Unity side calls the public methods of a
 * shared instance, and ChartBoost reports ad events through the overridden delegate callbacks,
 * which are relayed as UnitySendMessage calls to a ChartBoostAndroidManager object. The
 * constructor looks up UnityPlayer by reflection once. When that lookup failed, getActivity falls
 * back to the _activity field and UnitySendMessage only logs. SDK calls that show or cache ads are
 * posted to the activity's UI thread, while the hasCached queries run on the caller's thread so
 * they can return a boolean.
 */
package com.ixsafen;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ChartBoostPlugin extends ChartBoostDelegate
{
	/**
	 * Fallback returned by getActivity only when Unity's currentActivity cannot be read; without
	 * UnityPlayer it must be assigned before any public call, since each runOnUiThread call
	 * dereferences the returned Activity.
	 */
	public Activity _activity;
	
	// reflection handles into UnityPlayer so the plugin does not need Unity's classes at compile time
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	
	/**
	 * Created lazily by instance(); init registers this field, not the calling object, as the
	 * ChartBoost delegate, so callbacks reach whatever instance() created.
	 */
	private static ChartBoostPlugin _instance = null;

	
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static ChartBoostPlugin instance()
	{
		if( _instance == null )
			_instance = new ChartBoostPlugin();
		return _instance;
	}

	
	public ChartBoostPlugin()
	{
		// Each lookup depends on the one before it, and a throw leaves the later handles null. For
		// example, if the class exists but currentActivity is missing, both the field and the
		// method handle stay null, so messages are only logged.
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
			// Looked up as a static method taking three Strings: target object name, method name
			// and one string argument.
			_unitySendMessageMethod = _unityPlayerClass.getMethod( "UnitySendMessage", String.class, String.class, String.class );
		}
		catch( ClassNotFoundException e )
		{
			Log.i( "Prime31", "could not find UnityPlayer class: " + e.getMessage() );
		}
		catch( NoSuchFieldException e )
		{
			Log.i( "Prime31", "could not find currentActivity field: " + e.getMessage() );
		}
		catch( Exception e )
		{
			Log.i( "Prime31", "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage() );
		}
	}
	
	
	// Gets the active Android Activity. Tries to use reflection to get Unity's currentActivity and if that fails returns the directly set _activity
	private Activity getActivity()
	{
		// Null here means the constructor's lookup failed. currentActivity is static, so the
		// argument to get is ignored, and a failed read also falls through to _activity.
		if( _unityPlayerActivityField != null )
		{
			try
			{
				return (Activity)_unityPlayerActivityField.get( _unityPlayerClass );
			}
			catch( Exception e )
			{
				Log.i( "Prime31", "error getting currentActivity: " + e.getMessage() );
			}
		}
		
		Log.i( "Prime31", "returning _activity directly" );
		// May be null if nothing has assigned _activity.
		return _activity;
	}
	
	
	// Forwards a message to Unity via reflection, or just logs it when UnityPlayer is not available
	private void UnitySendMessage( String className, String methodName, String parameter )
	{
		// invoke is given a null target because the method is static. The three caught reflection
		// failures are logged and the message is dropped, so a delegate callback does not throw
		// back into ChartBoost for them.
		if( _unitySendMessageMethod != null )
		{
			try
			{
				_unitySendMessageMethod.invoke( null, className, methodName, parameter );
			}
			catch( IllegalArgumentException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( IllegalAccessException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
			catch( InvocationTargetException e )
			{
				Log.i( "Prime31", "could not find UnitySendMessage method: " + e.getMessage() );
			}
		}
		else
		{
			Log.i( "Prime31", "UnitySendMessage: " + className + ", " + methodName + ", " + parameter );
		}
	}
	
	
	private ChartBoost sharedChartBoost()
	{
		// Fetched afresh for each SDK call rather than cached, so each call passes whatever
		// Activity getActivity returns at that moment.
		return ChartBoost.getSharedChartBoost( getActivity() );
	}

	
	public void init( final String appId, final String appSignature )
	{
		// All four steps run in one UI-thread task, so the credentials and the delegate are set
		// before install is called.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				sharedChartBoost().setAppId( appId );
				sharedChartBoost().setAppSignature( appSignature );
				
				sharedChartBoost().setDelegate( _instance );
				
				sharedChartBoost().install();
			}
		});
	}

	
	public void cacheInterstitial( final String location )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// A null or empty location selects the SDK's overload without a location; any
				// other string is passed through as a named location.
				if( location != null && location.length() > 0 )
					sharedChartBoost().cacheInterstitial( location );
				else
					sharedChartBoost().cacheInterstitial();
			}
		});
	}
	
	
	public boolean hasCachedInterstitial( String location )
	{
		// Runs on the caller's thread, unlike the caching and showing calls, because the result is
		// returned directly; it follows the same null-or-empty rule as cacheInterstitial.
		if( location != null && location.length() > 0 )
			return sharedChartBoost().hasCachedInterstitial( location );
		else
			return sharedChartBoost().hasCachedInterstitial();
	}
	
	
	public void showInterstitial( final String location )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Same location rule as cacheInterstitial, so an empty string shows the default
				// interstitial.
				if( location != null && location.length() > 0 )
					sharedChartBoost().showInterstitial( location );
				else
					sharedChartBoost().showInterstitial();
			}
		});
	}
	
	
	public void cacheMoreApps()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				sharedChartBoost().cacheMoreApps();
			}
		});
	}
	
	
	public boolean hasCachedMoreApps()
	{
		// Runs on the caller's thread so the boolean can be returned.
		return sharedChartBoost().hasCachedMoreApps();
	}
	
	
	public void showMoreApps()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				sharedChartBoost().showMoreApps();
			}
		});
	}
	
	
	//
	// Interstitial callbacks
	//
	
	@Override
	public void didDismissInterstitial( View interstitialView )
	{
		// Dismiss, close and click all go to the same Unity method, didFinishInterstitial, and
		// differ only in the argument: dismiss, close or click.
		UnitySendMessage( "ChartBoostAndroidManager", "didFinishInterstitial", "dismiss" );
	}

	
	@Override
	public void didCloseInterstitial( View interstitialView )
	{
		UnitySendMessage( "ChartBoostAndroidManager", "didFinishInterstitial", "close" );
	}

	
	/**
	 * Every loaded interstitial is allowed to display; Unity has no say here.
	 */
	@Override
	public boolean shouldDisplayInterstitial( View interstitialView )
	{
		return true;
	}
	
	@Override
	public void didClickInterstitial( View interstitialView )
	{
		UnitySendMessage( "ChartBoostAndroidManager", "didFinishInterstitial", "click" );
	}
	
	@Override
	public void didFailToLoadInterstitial()
	{
		// The argument is empty because this callback carries no failure detail.
		UnitySendMessage( "ChartBoostAndroidManager", "didFailToLoadInterstitial", "" );
	}

	@Override 
	public boolean shouldRequestInterstitial()
	{
		// Every interstitial request is allowed.
		return true;
	}
	
	
	//
	// MoreApps callbacks
	//
	
	@Override
	public void didDismissMoreApps( View moreAppsView )
	{
		// More Apps events mirror the interstitial ones: didFinishMoreApps with dismiss, close or
		// click.
		UnitySendMessage( "ChartBoostAndroidManager", "didFinishMoreApps", "dismiss" );
	}

	
	@Override
	public void didCloseMoreApps( View moreAppsView )
	{
		UnitySendMessage( "ChartBoostAndroidManager", "didFinishMoreApps", "close" );
	}

	
	@Override
	public boolean shouldDisplayMoreApps( View moreAppsView )
	{
		// The More Apps view is always allowed to display.
		return true;
	}
	
	@Override
	public void didClickMoreApps( View moreAppsView )
	{
		UnitySendMessage( "ChartBoostAndroidManager", "didFinishMoreApps", "click" );
	}
	
	@Override
	public void didFailToLoadMoreApps()
	{
		// Empty argument, as the callback supplies no reason.
		UnitySendMessage( "ChartBoostAndroidManager", "didFailToLoadMoreApps", "" );
	}

}
