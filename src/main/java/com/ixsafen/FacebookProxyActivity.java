/*
 * Short-lived activity that hosts the SSO authorize call, so its activity result arrives here, is
 * handed to the shared FacebookPlugin, and the activity then finishes; pressing back instead
 * reports a cancelled login to Unity.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FacebookProxyActivity extends Activity
{

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );		
		
		Log.i( "Prime31", "launching proxy Activity to intercept SSO login" );
		// Reads the array that showSSOLoginDialog put into the launching intent.
		String[] permissions = (String[])getIntent().getExtras().get( "permissions" );
		
		// LoginDialogListener is an inner class, so it is created through the plugin instance.
		FacebookPlugin.instance()._facebook.authorize( this, permissions, FacebookPlugin.instance().new LoginDialogListener() );
	}
	
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.i( "Prime31", "proxy onActivityResult intercepted. resultCode: " + resultCode );
		
		FacebookPlugin.instance().onActivityResult( requestCode, resultCode, data );
		finish();
	}
	

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		FacebookPlugin.instance().SSOLoginCancelled();
	}
	
}
