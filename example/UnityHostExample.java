// Plays the Unity game's part under Robolectric: builds the activity the Unity player runs in and
// calls each plug-in as a Unity script does through AndroidJavaClass, printing what it gets back.
// Inputs: -Dfolder=, -Dphoto=, -Durls= (comma-separated, e.g. files served on 127.0.0.1).
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorsanex.rufat.volumelevelchecker.VolumeLevelChecker;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import ru.sollebex.diskutils.DiskUtils;
import ru.sollebex.loader.BackgroundDownloader;
import taldarix.mult.i.androidnotifications.PluginsActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before any plug-in call, as the Unity player does in a game; the PluginsActivity
		// calls below get no activity passed in, while VolumeLevelChecker is handed it directly.
		UnityPlayer.currentActivity = activity;

		System.out.println("GetCurrentVolumeLevel: " + VolumeLevelChecker.GetCurrentVolumeLevel(activity));
		System.out.println("GetMaxVolumeLevel: " + VolumeLevelChecker.GetMaxVolumeLevel(activity));

		DiskUtils diskUtils = new DiskUtils();
		// Per DiskUtilsTest, the folder is created under primary external storage and returned as
		// a full path, or "" when it can't be made.
		String path = diskUtils.GetExternalPath(System.getProperty("folder", "assets"));
		System.out.println("GetExternalPath: " + path);
		// The device's storage reports this machine's free space.
		int freeBlocks = (int) (activity.getCacheDir().getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		// For a path under primary external storage, GetFreeDiskSpace reports the data directory,
		// so only its stats are set, with total, free and available all equal. At a 4096-byte
		// block, 100 GiB usable is 26,214,400 blocks, well inside an int.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), freeBlocks, freeBlocks, freeBlocks);
		System.out.println("GetFreeDiskSpace: " + diskUtils.GetFreeDiskSpace(path, true));

		System.out.println("IsTablet: " + PluginsActivity.IsTablet());
		System.out.println("IsHasCamera: " + PluginsActivity.IsHasCamera());
		System.out.println("GetGoogleUsername: " + PluginsActivity.GetGoogleUsername());

		// SaveScreenshotToLibrary writes into the public Pictures folder, so the folder is made
		// first.
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		System.out.println("SaveScreenshotToLibrary: " + PluginsActivity.SaveScreenshotToLibrary(png.toByteArray()));

		String photo = System.getProperty("photo", new File(activity.getCacheDir(), "photo.jpg").getPath());
		PluginsActivity.MakePhoto(photo);
		// Android starts the plug-in's activity, which asks the camera app for a photo.
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Robolectric records the started intent but doesn't launch it, so the activity is built
		// here from that intent; setup runs its creation, which issues the camera request read on
		// the next line.
		PluginsActivity plugin = Robolectric.buildActivity(PluginsActivity.class, started).setup().get();
		ShadowActivity.IntentForResult camera = shadowOf(plugin).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Plays the camera app: an 800x600 JPEG is written at the file the request names.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK makes the plug-in scale the photo to the screen size, per PluginsActivityTest,
		// so the printed size is the display's rather than 800x600.
		shadowOf(plugin).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Bitmap saved = BitmapFactory.decodeFile(photo);
		// The UnityPlayer stub logs each UnitySendMessage under the tag "Unity", so the last such
		// entry is the photo result.
		System.out.println("MakePhoto: " + photo + " " + saved.getWidth() + "x" + saved.getHeight() + ", Unity heard: "
				+ ShadowLog.getLogsForTag("Unity").get(ShadowLog.getLogsForTag("Unity").size() - 1).msg);

		PluginsActivity.MoveTaskToBack();
		System.out.println("MoveTaskToBack: task moved to back " + shadowOf(activity).isTaskMovedToBack());

		String urls = System.getProperty("urls", "");
		if (!urls.isEmpty())
			download(activity, urls.split(","));
	}

	private static void download(Activity activity, String[] urls) throws Exception {
		BackgroundDownloader downloader = new BackgroundDownloader();
		downloader.Init(activity, new BackgroundDownloader.IBackgroundDownloaderListener() {
			public void OnProgress(String url, float progress) {
				System.out.println("OnProgress: " + url + " " + progress);
			}

			public void OnCompleted(String url, String filePath) {
				System.out.println("OnCompleted: " + url + " " + filePath);
			}

			public void OnError(String url, String error) {
				System.out.println("OnError: " + url + " " + error);
			}
		});
		// The main looper is idled right after Init, as BackgroundDownloaderTest does, before any
		// download is added.
		shadowOf(Looper.getMainLooper()).idle();
		for (String url : urls) {
			downloader.AddDownload(url);
			// The relative path is placed under the app's external files folder: a URL ending in
			// /a/b.bin goes to downloads/b.bin there, so two URLs with the same last segment share
			// one file.
			downloader.SetLocalPath(url, "downloads/" + Uri.parse(url).getLastPathSegment());
			downloader.Start(url);
		}
		// Polls for up to 60 s while any download is still "Downloading", idling the main looper
		// every 50 ms so the downloader's listener callbacks are delivered.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && running(downloader, urls);) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (String url : urls)
			System.out.println(url + ": GetDownloadState " + downloader.GetDownloadState(url) + ", GetError "
					+ downloader.GetError(url));
	}

	/**
	 * Any state other than "Downloading", such as Succeeded, Failed or NotStarted, counts as ended
	 * for the wait.
	 */
	private static boolean running(BackgroundDownloader downloader, String[] urls) {
		for (String url : urls)
			if (downloader.GetDownloadState(url).equals("Downloading"))
				return true;
		return false;
	}
}
