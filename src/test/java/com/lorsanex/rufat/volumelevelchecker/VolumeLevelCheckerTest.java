/*
 * Checks that VolumeLevelChecker reads the music stream under Robolectric. The ring stream is set
 * to a different level, 2 against 4, so a reading of the wrong stream would fail, and the maximum
 * must equal the music stream's own maximum.
 */
package com.lorsanex.rufat.volumelevelchecker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeLevelCheckerTest {

	@Test
	public void readsMusicStreamLevels() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);

		assertEquals(4, VolumeLevelChecker.GetCurrentVolumeLevel(activity));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), VolumeLevelChecker.GetMaxVolumeLevel(activity));
	}
}
