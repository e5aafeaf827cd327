// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which a Unity build brings.
// It holds only what the plug-ins use, and logs what the game object would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + " " + methodName + " " + message);
	}
}
