/*
 * Tests the static PluginsActivity calls a Unity game makes, with a plain Robolectric activity as
 * UnityPlayer.currentActivity and the UnityPlayer stub's "Unity" log showing what the game would
 * be told. takePhoto acts as both Android and the camera app: it builds a PluginsActivity from the
 * intent MakePhoto starts, writes a 40x30 JPEG where the camera request asks, and delivers the
 * chosen result code. The other tests set device state through Robolectric shadows and qualifiers
 * before each call.
 */
package taldarix.mult.i.androidnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PluginsActivityTest {
	private Activity unityActivity;

	@Before
	public void setUp() {
		unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = unityActivity;
		// Made before each test, since screenshots are saved into it.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
	}

	/** Starts MakePhoto as Android would and answers as the camera app, with resultCode. */
	private PluginsActivity takePhoto(File destination, int resultCode) throws Exception {
		PluginsActivity.MakePhoto(destination.getPath());
		// Each call takes the next started intent, so takePhoto can run twice in one test.
		Intent started = shadowOf(unityActivity).getNextStartedActivity();
		// setup creates the plug-in activity, which issues the camera request read on the next
		// line.
		PluginsActivity plugin = Robolectric.buildActivity(PluginsActivity.class, started).setup().get();
		ShadowActivity.IntentForResult camera = shadowOf(plugin).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera app's part: a 40x30 JPEG is written at the output the request names.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(plugin).receiveResult(camera.intent, resultCode, null);
		return plugin;
	}

	@Test
	public void photoIsScaledToTheScreenAndReported() throws Exception {
		File destination = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		PluginsActivity plugin = takePhoto(destination, Activity.RESULT_OK);

		Point screen = new Point();
		plugin.getWindowManager().getDefaultDisplay().getSize(screen);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(destination.getPath(), size);
		// The 40x30 photo ends up at the display's full width and height, so each side is scaled
		// on its own.
		assertEquals(screen.x, size.outWidth);
		assertEquals(screen.y, size.outHeight);
		assertTrue(plugin.isFinishing());
		assertTrue(unityLogged("Main Camera PhotoTaken success"));
	}

	@Test
	public void cancelledCameraReportsFailureAndAllowsANewPhoto() throws Exception {
		File destination = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		takePhoto(destination, Activity.RESULT_CANCELED);

		// A cancelled capture leaves nothing at the destination, even though a photo was written
		// at the camera output.
		assertFalse(destination.exists());
		assertTrue(unityLogged("Main Camera PhotoTaken faild"));
		// A second photo after the cancel still succeeds.
		takePhoto(destination, Activity.RESULT_OK);
		assertTrue(destination.exists());
	}

	private static boolean unityLogged(String message) {
		// Matches whole messages, as the UnityPlayer stub logs them: game object, method and
		// message joined by spaces.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void screenshotIsSavedToPictures() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);

		assertTrue(PluginsActivity.SaveScreenshotToLibrary(png.toByteArray()));
		File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		// Exactly one file is expected, named screen_ plus digits; its width of 8 shows the image
		// was saved unscaled.
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("screen_\\d+\\.jpg"));
		assertEquals(8, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
	}

	@Test
	public void largeAndXlargeScreensAreTablets() {
		RuntimeEnvironment.setQualifiers("normal");
		assertFalse(PluginsActivity.IsTablet());
		RuntimeEnvironment.setQualifiers("large");
		assertTrue(PluginsActivity.IsTablet());
		RuntimeEnvironment.setQualifiers("xlarge");
		assertTrue(PluginsActivity.IsTablet());
	}

	@Test
	public void cameraFeatureIsReported() {
		shadowOf(unityActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		assertFalse(PluginsActivity.IsHasCamera());
		shadowOf(unityActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertTrue(PluginsActivity.IsHasCamera());
	}

	@Test
	public void googleUsernameIsTheFirstGoogleAccountsName() {
		// No accounts gives null.
		assertNull(PluginsActivity.GetGoogleUsername());
		AccountManager accounts = AccountManager.get(unityActivity);
		shadowOf(accounts).addAccount(new Account("someone@example.org", "org.example"));
		shadowOf(accounts).addAccount(new Account("player.one@gmail.com", "com.google"));
		// The non-Google account is skipped, and the part of the Google account's name before "@"
		// is returned.
		assertEquals("player.one", PluginsActivity.GetGoogleUsername());
	}

	@Test
	public void moveTaskToBackMovesUnitysTask() {
		PluginsActivity.MoveTaskToBack();
		assertTrue(shadowOf(unityActivity).isTaskMovedToBack());
	}
}
