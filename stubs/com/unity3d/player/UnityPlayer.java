// Stand-in for the Unity host's UnityPlayer: the Unity engine can't be had here. It keeps the
// current activity and prints and records each message a plug-in sends to a Unity object.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Every message sent so far, as "object.method(parameter)". */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Nothing reaches a game object here, unlike Unity, which calls that method on it.
	 */
	public static void UnitySendMessage(String gameObject, String method, String parameter)
	{
		String line = gameObject + "." + method + "(" + parameter + ")";
		messages.add(line);
		System.out.println("UnitySendMessage " + line);
	}
}
