// Stand-in for the device's download service behind android.app.DownloadManager: a Robolectric
// shadow, registered in robolectric.properties, with the members the plug-in calls. enqueue fetches
// the request's http URI on a background thread into the request's destination file, query answers
// by id and status from the rows kept here, remove drops rows and their transfers stop at the next
// chunk, the file deleted.
package stubs.downloads;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(DownloadManager.class)
public class WorkingDownloadManager {
	private static final String[] COLUMNS = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
			DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_TITLE,
			DownloadManager.COLUMN_DESCRIPTION, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
			DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR };

	private static final Map<Long, Download> downloads = new LinkedHashMap<>();
	private static long lastId;

	private static class Download {
		long id;
		String uri, localFilename, title, description;
		int status = DownloadManager.STATUS_PENDING, reason;
		long total = -1, soFar;
	}

	@Resetter
	public static synchronized void reset() {
		downloads.clear();
		lastId = 0;
	}

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		Download download = new Download();
		download.uri = ReflectionHelpers.getField(request, "mUri").toString();
		Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
		download.title = text(ReflectionHelpers.getField(request, "mTitle"));
		download.description = text(ReflectionHelpers.getField(request, "mDescription"));
		synchronized (WorkingDownloadManager.class) {
			download.id = ++lastId;
			downloads.put(download.id, download);
		}
		new Thread(() -> fetch(download, new File(destination.getPath()))).start();
		return download.id;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		long[] ids = ReflectionHelpers.getField(query, "mIds");
		Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
		// The cursor has only these columns, so the media type, last-modified time and media
		// provider URI that Android's cursor also carries are absent here.
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		synchronized (WorkingDownloadManager.class) {
			// Rows come back in the order they were enqueued and the query's sort order is not
			// read, whereas Android sorts by last modification, newest first, by default.
			for (Download d : downloads.values()) {
				if ((ids == null || contains(ids, d.id)) && (statusFlags == null || (statusFlags & d.status) != 0)) {
					// As on Android, the local URI comes from the file name, so it is null until the file exists.
					String localUri = d.localFilename == null ? null : Uri.fromFile(new File(d.localFilename)).toString();
					cursor.addRow(new Object[] { d.id, d.uri, localUri, d.localFilename, d.title, d.description,
							d.status, d.reason, d.total, d.soFar });
				}
			}
		}
		return cursor;
	}

	@Implementation
	protected int remove(long... ids) {
		int removed = 0;
		synchronized (WorkingDownloadManager.class) {
			for (long id : ids) {
				Download download = downloads.remove(id);
				if (download != null)
					removed++;
			}
		}
		return removed;
	}

	private static void fetch(Download download, File file) {
		int reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(download.uri).openConnection();
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				reason = code;
				throw new IOException("HTTP " + code);
			}
			reason = DownloadManager.ERROR_FILE_ERROR;
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file); InputStream in = connection.getInputStream()) {
				reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
				synchronized (WorkingDownloadManager.class) {
					download.total = connection.getContentLengthLong();
					download.localFilename = file.getPath();
					download.status = DownloadManager.STATUS_RUNNING;
				}
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
					synchronized (WorkingDownloadManager.class) {
						if (!downloads.containsKey(download.id))
							break;
						download.soFar += n;
					}
				}
			}
			finish(download, file, DownloadManager.STATUS_SUCCESSFUL, 0);
		} catch (IOException e) {
			finish(download, file, DownloadManager.STATUS_FAILED, reason);
		}
	}

	/**
	 * Records the end and tells the app as Android does; a removed download instead loses its file.
	 */
	private static void finish(Download download, File file, int status, int reason) {
		synchronized (WorkingDownloadManager.class) {
			if (!downloads.containsKey(download.id)) {
				file.delete();
				return;
			}
			download.status = status;
			download.reason = reason;
		}
		Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.id);
		new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
	}

	private static boolean contains(long[] ids, long id) {
		for (long each : ids)
			if (each == id)
				return true;
		return false;
	}

	private static String text(CharSequence value) {
		return value == null ? null : value.toString();
	}
}
