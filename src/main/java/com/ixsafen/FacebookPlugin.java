/*
 * Bridges the Facebook Android SDK to a Unity game through a shared instance: Unity calls the
 * public methods, and the listener inner classes turn SDK results into UnitySendMessage calls to a
 * FacebookManager object. init creates the Facebook and AsyncFacebookRunner objects, restores a
 * saved session and registers the session listeners. logout, onActivityResult and the request
 * methods use those objects without a null check, while the other calls return early or a default
 * before init. Login goes through authorize directly or, when the Facebook app is installed,
 * through FacebookProxyActivity. Both paths report to LoginDialogListener, whose SessionEvents
 * reach AuthorizationListener, which saves the session and notifies Unity.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Set;

public class FacebookPlugin
{
	private static String TAG = "Prime31";
	
	/**
	 * Fallback returned by getActivity when UnityPlayer.currentActivity cannot be read.
	 */
	public Activity _activity;
	/**
	 * Public so FacebookProxyActivity can call authorize on it; null until init runs.
	 */
	public Facebook _facebook;
	/**
	 * Created by init from _facebook; it runs the graph, REST and logout requests off the calling
	 * thread and reports through the listeners below.
	 */
	private AsyncFacebookRunner _asyncRunner;
	/**
	 * Created on the UI thread by setupHandler, so runnables posted to it run there; it stays null
	 * until that queued task has run.
	 */
	private Handler _handler;
	
	// reflection handles into UnityPlayer so the plugin does not need Unity's classes at compile time
	private Class<?> _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	
	/**
	 * Shared instance, also reached by FacebookProxyActivity through instance().
	 */
	private static FacebookPlugin _instance = null;

	
	public static FacebookPlugin instance()
	{
		if( _instance == null )
			_instance = new FacebookPlugin();
		return _instance;
	}

	
	public FacebookPlugin()
	{
		// Each lookup depends on the one before it; a throw leaves the later handles null, and the
		// helpers fall back to _activity or to logging.
		try
		{
			_unityPlayerClass = Class.forName( "com.unity3d.player.UnityPlayer" );
			_unityPlayerActivityField = _unityPlayerClass.getField( "currentActivity" );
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
			Log.i( "Prime31", "unkown exception occurred locating getActivity(): " + e.getMessage() );
		}
		
		// This call needs the UnityPlayer lookup to have succeeded, because _activity cannot yet
		// be assigned while the constructor runs.
		setupHandler();
	}
	
	
	public void setupHandler()
	{
		// The Handler is built inside runOnUiThread so it binds to the main thread's Looper rather
		// than to the calling thread, which may have none.
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				_handler = new Handler();
			}
		});
	}
	
	
	// Gets the active Android Activity. Tries to use reflection to get Unity's currentActivity and if that fails returns the directly set _activity
	private Activity getActivity()
	{
		// currentActivity is static, so the argument to get is ignored; a failed read falls back
		// to _activity.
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
		
		return _activity;
	}
	
	
	// Forwards a message to Unity via reflection, or just logs it when UnityPlayer is not available
	private void UnitySendMessage( String className, String methodName, String parameter )
	{
		// The three caught reflection failures are logged and the message dropped; without
		// UnityPlayer the message is only logged.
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
	
	
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
        // Hands the activity result to the SDK so it can finish an authorize flow;
        // FacebookProxyActivity calls this from its own onActivityResult, and _facebook must
        // already be set by init.
        _facebook.authorizeCallback( requestCode, resultCode, data );
	}

	
	public void init( String appId )
	{
		_facebook = new Facebook( appId );
		_asyncRunner = new AsyncFacebookRunner( _facebook );
		// Restores a session written earlier by SessionStore.save, so a token from a previous
		// login or token extension is reused.
		SessionStore.restore( _facebook, getActivity() );
		// Login results raised through SessionEvents by LoginDialogListener, and logout results
		// raised by LogoutRequestListener, reach the listener classes below.
		SessionEvents.addAuthListener( new AuthorizationListener() );
		SessionEvents.addLogoutListener( new LogoutEventListener() );
	}

	
	public void showLoginDialog( final String[] permissions )
	{
		// permissions must be non-null, since its length is read here on the caller's thread.
		Log.i( "Prime31", "login permissions count: " + permissions.length );
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				if( _facebook == null )
					return;
				
				// DEFAULT_AUTH_ACTIVITY_CODE is a static shared across the SDK, so this value, and
				// 32665 in the SSO path, stays in effect for later authorize calls until the other
				// path sets it again.
				Facebook.DEFAULT_AUTH_ACTIVITY_CODE = -1;
				_facebook.authorize( getActivity(), permissions, new LoginDialogListener() );
			}
		});
	}
	
	
	public void showSSOLoginDialog( final String[] permissions )
	{
		boolean appInstalled = false;
		// getApplicationInfo throws when no package of that name is installed; any exception
		// leaves appInstalled false and sends the call down the plain login path.
		try
		{
			getActivity().getPackageManager().getApplicationInfo( "com.facebook.katana", 0 );
			appInstalled = true;
		}
		catch( Exception e )
		{
			Log.i( TAG, "It doesnt appear that the Facebook app is installed. Ditching SSO login attempt" );
		}
		
		if( !appInstalled )
		{
			showLoginDialog( permissions );
		}
		else
		{
			Log.i( "Prime31", "SSO login permissions count: " + permissions.length );
			
			getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					if( _facebook == null )
						return;
				
					Facebook.DEFAULT_AUTH_ACTIVITY_CODE = 32665;
					
					// The permissions are copied into a new array for the Intent extras, and
					// FacebookProxyActivity reads them back under the same permissions key.
					String[] permissionsStringArray = new String[permissions.length];
					for( int i = 0; i < permissions.length; i++ )
						permissionsStringArray[i] = permissions[i].toString();
					
					// the login runs inside FacebookProxyActivity so its result can be intercepted
					Intent proxyStarter = new Intent( getActivity(), FacebookProxyActivity.class );
					proxyStarter.putExtra( "permissions", permissionsStringArray );
					
					// Started with startActivity rather than for a result, because the proxy
					// receives the SDK's activity result itself and then finishes.
					getActivity().startActivity( proxyStarter );
				}
			});
		}
	}
	
	
	// Called from the FacebookProxyActivity when the user backs out of the SSO login
	public void SSOLoginCancelled()
	{
		// Sent straight to Unity rather than through SessionEvents, so AuthorizationListener is
		// not involved and no session is saved or cleared.
		UnitySendMessage( "FacebookManager", "facebookLoginDidFail", "Cancelled" );
	}
	

	
	public boolean isSessionValid()
	{
		// Returns false before init instead of throwing.
		if( _facebook == null )
			return false;
		
		return _facebook.isSessionValid();
	}
	
	
	public void logout()
	{
		// When there is no valid session nothing happens, so Unity gets no facebookDidLogout
		// message.
		if( _facebook.isSessionValid() )
		{
			// The begin event is raised before the request; the finish event comes later from
			// LogoutRequestListener on the Handler's thread.
			SessionEvents.onLogoutBegin();        
			_asyncRunner.logout( getActivity(), new LogoutRequestListener() );
		}
	}
	
	
	public String getSessionToken()
	{
		// Returns an empty string before init.
		if( _facebook == null )
			return "";
		
		return _facebook.getAccessToken();
	}
	

	public void extendAccessToken()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Skips the extension when init hasn't run, so no Unity message is sent.
				if( _facebook == null )
					return;
				
				Log.i( "Prime31", "extending access token" );
				_facebook.extendAccessToken( getActivity(), new Prime31ServiceListener() );
			}
		});
	}
	
	
	public void showDialog( final String dialogType, final Bundle params )
	{
		Log.i( "Prime31", "In showDialog with bundle: " + params );

		getActivity().runOnUiThread( new Runnable()
		{
			public void run()
			{
				// Skips the dialog when init hasn't run, so no Unity message is sent.
				if( _facebook != null )
					_facebook.dialog( getActivity(), dialogType, params, new Prime31DialogListener() );
			}
		});
	}

	
	public void graphRequest( String graphPath, String httpMethod, Bundle parameters )
	{
		// With null parameters the shorter overload is used, which does not receive httpMethod;
		// otherwise the method, parameters and listener are passed, with a null state object.
		if( parameters == null )
			_asyncRunner.request( graphPath, new Prime31RequestListener() );
		else
			_asyncRunner.request( graphPath, parameters, httpMethod, new Prime31RequestListener(), null );
	}

	
	public void restRequest( String httpMethod, Bundle parameters )
	{
		// The graph path is null, so everything about the call comes from parameters and
		// httpMethod.
		_asyncRunner.request( null, parameters, httpMethod, new Prime31RequestListener(), null );
	}
	
	
	//
	// Event listeners
	//
	
	public class AuthorizationListener implements SessionEvents.AuthListener
	{
		public void onAuthSucceed()
		{
			// save the session
			SessionStore.save( _facebook, getActivity() );
			// Because the session is saved first, it is already stored by the time
			// facebookLoginSucceeded reaches Unity.
			UnitySendMessage( "FacebookManager", "facebookLoginSucceeded", "" );
		}

		public void onAuthFail( String error )
		{
			// Passes on whatever string SessionEvents.onLoginError was given, such as Cancelled
			// from LoginDialogListener.onCancel.
			UnitySendMessage( "FacebookManager", "facebookLoginDidFail", error );
		}
	}
	
	
	public class LoginDialogListener implements Facebook.DialogListener
	{
		/**
		 * Each outcome is turned into a SessionEvents call rather than a direct Unity message, so
		 * login results reach Unity through AuthorizationListener.
		 */
		public void onComplete( Bundle values )
		{
			SessionEvents.onLoginSuccess();
		}
		
		public void onFacebookError( FacebookError error )
		{
			// SDK errors and dialog errors both become login errors that carry only the message
			// text.
			SessionEvents.onLoginError( error.getMessage() );
		}
		
		public void onError( DialogError error )
		{
			SessionEvents.onLoginError( error.getMessage() );
		}
		
		public void onCancel()
		{
			SessionEvents.onLoginError( "Cancelled" );
		}
	}
	
	
	public class LogoutEventListener implements SessionEvents.LogoutListener
	{
		public void onLogoutBegin()
		{
			Log.i( "Prime31", "onLogoutBegin" );
		}

		public void onLogoutFinish()
		{
			// Clearing the stored session means a later init finds nothing to restore.
			Log.i( "Prime31", "onLogoutFinish" );

			// clear out the local session
			SessionStore.clear( getActivity() );
			UnitySendMessage( "FacebookManager", "facebookDidLogout", "" );
		}
	}
	
	
	private class LogoutRequestListener extends BaseRequestListener
	{
		@Override
		public void onComplete( String response, final Object state )
		{
			// callback should be run in the original thread,
			// not the background thread
			_handler.post( new Runnable()
			{
				public void run()
				{
					// Runs on the thread the Handler was created on, the UI thread, so it needs
					// setupHandler's task to have run already.
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	
	public class Prime31DialogListener implements Facebook.DialogListener
	{
		public void onComplete( Bundle values )
		{
			// combine our keys and values into a querystring to send along
			StringBuilder builder = new StringBuilder();
			Set<String> keys = values.keySet();
			Iterator<String> iterate = keys.iterator();
			
			while( iterate.hasNext() )
			{
				String key = iterate.next();
				// getString returns null for non-string values. For example, keys post_id and x
				// with values 1 and 2 give post_id=1&x=2, unencoded, in the bundle's iteration
				// order.
				String val = values.getString( key );
				
				builder.append( key );
				builder.append( "=" );
				builder.append( val );
				
				// The separator goes only between pairs, so there is no trailing ampersand; an
				// empty bundle gives an empty string.
				if( iterate.hasNext() )
					builder.append( "&" );
			}
			
			String queryParams = builder.toString();
			
			Log.d( "Prime31", "Dialog Succeeded! with query params: " + queryParams );
			// Two messages are sent in order: the query string first, then a bare completion
			// notice.
			UnitySendMessage( "FacebookManager", "facebookDialogDidCompleteWithUrl", queryParams );
			UnitySendMessage( "FacebookManager", "facebookDialogDidComplete", "" );
		}
		
		public void onFacebookError( FacebookError e )
		{
			e.printStackTrace();
			// Both error kinds go to the same Unity method with only the message text.
			UnitySendMessage( "FacebookManager", "facebookDialogDidFailWithError", e.getMessage() );
		}
		
		public void onError( DialogError e )
		{
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookDialogDidFailWithError", e.getMessage() );
		}
	
		public void onCancel()
		{
			// A cancelled dialog is reported separately from a failed one.
			UnitySendMessage( "FacebookManager", "facebookDialogDidNotComplete", "" );
		}
	}
	
	
	public class Prime31RequestListener implements AsyncFacebookRunner.RequestListener
	{
		public void onComplete( final String response, final Object state )
		{
			// Success is forwarded on the UI thread, with the raw response string passed
			// unchanged.
			getActivity().runOnUiThread( new Runnable()
			{
				public void run()
				{
					UnitySendMessage( "FacebookManager", "facebookDidReceiveCustomRequest", response.toString() );
				}
			});
		}

		public void onIOException( IOException e, Object state )
		{
			// Unlike onComplete, the failure callbacks message Unity directly from whichever
			// thread the runner calls them on.
			Log.e( "Prime31", "" + e.getMessage() );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}

		public void onFileNotFoundException( FileNotFoundException e, Object state )
		{
			Log.e( "Prime31", "" + e.getMessage() );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}

		public void onMalformedURLException( MalformedURLException e, Object state )
		{
			Log.e( "Prime31", "" + e.getMessage() );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}

		public void onFacebookError( FacebookError e, Object state )
		{
			Log.e( "Prime31", "" + e.getMessage() );
			e.printStackTrace();
			UnitySendMessage( "FacebookManager", "facebookCustomRequestDidFail", e.getMessage() );
		}
	}
	
	
	public class Prime31ServiceListener implements Facebook.ServiceListener
	{
		public void onComplete( Bundle values )
		{
			Log.i( "Prime31", "callback" );
			// the extended token is saved so that a later init restores it
			SessionStore.save( _facebook, getActivity() );
			// The argument is the new expiry value from getAccessExpires, converted to a decimal
			// string.
			UnitySendMessage( "FacebookManager", "facebookDidExtendToken", String.valueOf( _facebook.getAccessExpires() ) );
		}

		public void onFacebookError( FacebookError e )
		{
			Log.i( "Prime31", "callback" );
			UnitySendMessage( "FacebookManager", "facebookFailedToExtendToken", e.getMessage() );
		}

		public void onError( Error e )
		{
			Log.i( "Prime31", "callback" );
			// Errors from both failure callbacks reach Unity as facebookFailedToExtendToken,
			// carrying only the message text.
			UnitySendMessage( "FacebookManager", "facebookFailedToExtendToken", e.getMessage() );
		}
	}
	
}
