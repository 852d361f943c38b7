// Stand-in for the Unity host's UnityPlayerActivity: the Unity engine can't be had here. It only
// makes itself the current activity, as the real one does for the plug-ins.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
