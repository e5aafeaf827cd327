/*
 * Unity-facing helpers on an Android activity: static methods are called through
 * UnityPlayer.currentActivity, and most of them return a value directly. The photo flow uses the
 * activity itself. MakePhoto stores the destination path in static state and starts this activity.
 * onCreate launches the camera into a timestamped file. onActivityResult scales that image to the
 * screen, writes it to the stored destination, reports "success" or "faild" to Unity, then
 * finishes. The static fields carry state between these separate calls.
 */
package taldarix.mult.i.androidnotifications;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class PluginsActivity extends Activity {

	/**
	 * Never assigned, so it holds the int default 0; the same value starts the capture and is
	 * matched in onActivityResult.
	 */
	static int TAKE_PHOTO_CODE;
	/**
	 * Blocks a second capture from starting; it is set when a capture starts and cleared only in
	 * onActivityResult's capture branch.
	 */
	static boolean mInProgress = false;
	/**
	 * mPath is the camera's raw output file; mPhotoPath is the caller's final destination for the
	 * scaled JPEG.
	 */
	static String mPath = "";
	static String mPhotoPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The capture starts as soon as the activity is created, so mPhotoPath must already be
		// set, as MakePhoto does before startActivity.
		MakePhotoFromCamera(mPhotoPath);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The static paths would be lost if the process is recreated while the camera app is in
		// front; the bundle lets onRestoreInstanceState put them back.
		outState.putString("mPath", mPath);
		outState.putString("mPhotoPath", mPhotoPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mPhotoPath = savedInstanceState.getString("mPhotoPath");
		mPath = savedInstanceState.getString("mPath");
	}

	/**
	 * Decodes the bytes as an image and writes it at JPEG quality 90 to
	 * Pictures/screen_<millis>.jpg. Returns true once the file is written and queued for scanning,
	 * and false after a file or IO exception.
	 */
	public static boolean SaveScreenshotToLibrary(byte[] data) {
		File file = null;
		String filesPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).toString()
				+ "/screen_" + System.currentTimeMillis() + ".jpg";
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		OutputStream fos = null;
		try {
			file = new File(filesPath);
			fos = new FileOutputStream(file);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			// Media scanning makes the new file appear in gallery apps; the null listener means
			// the scan result is not awaited.
			MediaScannerConnection.scanFile(UnityPlayer.currentActivity
					.getBaseContext(), new String[] { file.getPath() },
					new String[] { "image/jpeg" }, null);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean IsHasCamera() {
		return UnityPlayer.currentActivity.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	private void MakePhotoFromCamera(String path) {
		if (mInProgress)
			return;
		mInProgress = true;
		mPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES).toString()
				+ "/photo_" + System.currentTimeMillis() + ".jpg";
		File photo = new File(mPath);
		if (!photo.exists()) {
			try {
				photo.createNewFile();
			} catch (IOException e) {
				// the camera app may still create the file itself
			}
		}
		// With EXTRA_OUTPUT the camera writes the full image to mPath instead of returning it in
		// the result intent, which is why the result is read back from that file.
		Uri photoUri = Uri.fromFile(photo);
		Intent takePictureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(takePictureIntent, TAKE_PHOTO_CODE);
	}

	public static void MakePhoto(String path) {
		Intent intent = new Intent(UnityPlayer.currentActivity,
				PluginsActivity.class);
		mPhotoPath = path;
		UnityPlayer.currentActivity.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for any other request code are ignored, and the activity stays open.
		if (requestCode == TAKE_PHOTO_CODE) {
			if (resultCode == RESULT_OK) {
				MediaScannerConnection.scanFile(UnityPlayer.currentActivity
						.getBaseContext(), new String[] { mPath },
						new String[] { "image/jpeg" }, null);
				File takenPhoto = new File(mPath);
				try {
					// The RGB_565 copy uses 2 bytes per pixel instead of 4; for example, a
					// 1080x1920 image takes 4,147,200 bytes.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(
							UnityPlayer.currentActivity.getContentResolver(),
							Uri.fromFile(takenPhoto)).copy(
							Bitmap.Config.RGB_565, true);
					Display display = this.getWindowManager()
							.getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					// scale the photo to the screen size before saving
					bitmap = Bitmap.createScaledBitmap(bitmap, size.x, size.y,
							false);
					File photo = new File(mPhotoPath);
					FileOutputStream fos = new FileOutputStream(photo);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.flush();
					fos.close();
					UnityPlayer.UnitySendMessage("Main Camera", "PhotoTaken",
							"success");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("Main Camera", "PhotoTaken",
							"faild");
				} catch (IOException e) {
					e.printStackTrace();
					UnityPlayer.UnitySendMessage("Main Camera", "PhotoTaken",
							"faild");
				}
			} else {
				UnityPlayer.UnitySendMessage("Main Camera", "PhotoTaken",
						"faild");
			}
			// Both the OK and the cancelled paths reach this reset, so a later MakePhoto can start
			// a new capture.
			mInProgress = false;
			this.finish();
		}
	}

	/**
	 * True only for the large and xlarge screen-size buckets; small, normal and undefined give
	 * false.
	 */
	public static boolean IsTablet() {
		int screenLayout = UnityPlayer.currentActivity.getResources()
				.getConfiguration().screenLayout;
		boolean result = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return result
				|| ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * Takes the first account of type com.google and returns the text before its first "@", or
	 * null when there are no such accounts.
	 */
	public static String GetGoogleUsername() {
		AccountManager am = AccountManager.get(UnityPlayer.currentActivity);
		Account[] accounts = am.getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();

		for (Account account : accounts) { 
			possibleEmails.add(account.name);
		}

		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
			String email = possibleEmails.get(0);
			String[] parts = email.split("@");

			// If the name has no "@", split returns the whole name as parts[0].
			if (parts.length > 0 && parts[0] != null)
				return parts[0];
			else
				return null;
		} else
			return null;
	}

	public static void MoveTaskToBack() {
		// With true, the whole task moves behind other tasks even when the current activity is not
		// the task's root; nothing is finished.
		UnityPlayer.currentActivity.moveTaskToBack(true);
	}
}
