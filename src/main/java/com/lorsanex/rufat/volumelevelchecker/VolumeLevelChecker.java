/*
 * Reports the music stream's current and maximum volume steps, asking the given activity for its
 * AudioManager again on every call.
 */
package com.lorsanex.rufat.volumelevelchecker;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

public class VolumeLevelChecker {

	public static int GetCurrentVolumeLevel(Activity activity) {
		return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static int GetMaxVolumeLevel(Activity activity) {
		return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
}
