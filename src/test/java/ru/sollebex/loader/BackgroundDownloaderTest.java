/*
 * Tests BackgroundDownloader against a local HttpServer, running the main looper by hand so the
 * downloader's callbacks reach the recording Listener. The server sends a 40000-byte body in two
 * halves and answers 404 for /missing. For paths starting with /held it waits on the release latch
 * between the halves, so a test can see a transfer stopped at 50%. Each test starts a download
 * with start(), waits with await() on listener events or downloader state, then checks both;
 * tearDown releases any held response before stopping the server.
 */
package ru.sollebex.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloaderTest {
	/**
	 * Filled with (byte) i in setUp, so values repeat every 256 bytes and a shifted or reordered
	 * copy fails the content check.
	 */
	private static final byte[] BODY = new byte[40000];

	/** Records the callbacks, as the game's listener would receive them. */
	static class Listener implements BackgroundDownloader.IBackgroundDownloaderListener {
		final List<String> events = new ArrayList<>();

		public void OnProgress(String url, float progress) {
			events.add("progress " + url + " " + progress);
		}

		public void OnCompleted(String url, String filePath) {
			events.add("completed " + url + " " + filePath);
		}

		public void OnError(String url, String error) {
			events.add("error " + url + " " + error);
		}
	}

	/**
	 * A /held response waits here for up to 10 s after its first 20000 bytes; counting down lets
	 * the rest through, and tearDown always does so, which leaves no handler blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Activity activity;
	private final Listener listener = new Listener();
	private final BackgroundDownloader downloader = new BackgroundDownloader();

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < BODY.length; i++)
			BODY[i] = (byte) i;
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean held = exchange.getRequestURI().getPath().startsWith("/held");
			if (exchange.getRequestURI().getPath().equals("/missing")) {
				// Length -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Declaring all 40000 bytes up front gives the downloader a total, so after the
				// first half its progress is 20000 / 40000 = 0.5.
				exchange.sendResponseHeaders(200, BODY.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(BODY, 0, BODY.length / 2);
					out.flush();
					if (held)
						release.await(10, TimeUnit.SECONDS);
					out.write(BODY, BODY.length / 2, BODY.length / 2);
				} catch (Exception e) {
					// the client went away
				}
			}
			exchange.close();
		});
		server.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		init(downloader, listener);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private void init(BackgroundDownloader downloader, Listener listener) {
		downloader.Init(activity, listener);
		// Idled so that whatever Init posts to the main looper has run before the test goes on; a
		// new downloader's adoption of running downloads is checked right after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private String start(String path) {
		String url = url(path);
		downloader.AddDownload(url);
		// A relative local path; it lands under the activity's external files folder, for example
		// assets/bundle.bin there.
		downloader.SetLocalPath(url, "assets" + path);
		downloader.SetDescription(url, "Level assets");
		downloader.Start(url);
		return url;
	}

	/** Runs the main looper, as the game's thread does, until the condition holds or 10 s pass. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each wait, so one that already holds returns without
		// idling.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean heard(String prefix) {
		return listener.events.stream().anyMatch(e -> e.startsWith(prefix));
	}

	@Test
	public void downloadCompletesIntoTheLocalPath() throws Exception {
		String url = start("/bundle.bin");
		await(() -> heard("completed"));

		File file = new File(activity.getExternalFilesDir(null), "assets/bundle.bin");
		assertTrue(listener.events.contains("completed " + url + " " + file.getPath()));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertEquals("Succeeded", downloader.GetDownloadState(url));
	}

	@Test
	public void resumeKeepsOneCompletionPerDownload() throws Exception {
		// Resume on a URL not yet added must not lead to a second completion once that URL is
		// started.
		downloader.Resume(url("/bundle.bin"));
		String url = start("/bundle.bin");
		await(() -> heard("completed"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, listener.events.stream().filter(e -> e.startsWith("completed " + url)).count());
	}

	@Test
	public void missingFileFails() throws Exception {
		String url = start("/missing");
		await(() -> heard("error"));

		// The listener's error text is empty, while the message is kept for GetError; the error is
		// also the first event, with no progress before it.
		assertEquals("error " + url + " ", listener.events.get(0));
		assertEquals("Failed", downloader.GetDownloadState(url));
		assertEquals("Error download url - 1", downloader.GetError(url));
	}

	@Test
	public void progressIsReportedDuringTheTransfer() throws Exception {
		String url = start("/held.bin");
		await(() -> heard("progress " + url + " 0.5"));

		assertEquals(0.5f, downloader.GetDownloadProgress(url), 0);
		assertEquals(BODY.length / 2, downloader.GetDownloadByte(url), 0);
		assertEquals(BODY.length, downloader.GetTotalByte(url), 0);
		release.countDown();
		await(() -> heard("completed"));
		// Only running downloads report progress.
		assertEquals(0, downloader.GetDownloadProgress(url), 0);
	}

	@Test
	public void removeDownloadCancelsARunningDownload() throws Exception {
		String url = start("/held.bin");
		await(() -> downloader.GetDownloadByte(url) > 0);

		downloader.RemoveDownload(url);
		assertEquals("NotStarted", downloader.GetDownloadState(url));
		assertEquals(0, downloader.GetDownloadByte(url), 0);
		// Read through the package-visible fragment field: removing the only download leaves no
		// registered URL.
		assertTrue(downloader.fragment.registeredUrls.isEmpty());
		release.countDown();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// Releasing the server lets the transfer end, yet a removed download reports neither
		// completion nor error.
		assertTrue(listener.events.stream().noneMatch(e -> e.startsWith("completed") || e.startsWith("error")));
	}

	@Test
	public void aNewDownloaderAdoptsRunningDownloads() throws Exception {
		String url = start("/held.bin");
		await(() -> downloader.GetDownloadByte(url) > 0);

		BackgroundDownloader restarted = new BackgroundDownloader();
		// A second downloader on the same activity sees the first one's running download.
		init(restarted, new Listener());
		assertEquals(1, restarted.GetTotalUrls(activity));
		assertEquals(url, restarted.GetDownloadUrls(0));
		assertEquals("Downloading", restarted.GetDownloadState(url));
		assertEquals("Default title", restarted.GetTitle(url));
		assertEquals("Level assets", restarted.GetDescription(url));
		assertEquals(new File(activity.getExternalFilesDir(null), "assets/held.bin").getPath(), restarted.GetLocalPath(url));

		// It knows no download id, so Stop finds the download by its path.
		restarted.Stop(url);
		assertEquals("Canceled download", restarted.GetError(url));
		// The count accumulates, and nothing running is added now.
		assertEquals(1, restarted.GetTotalUrls(activity));
		// The first downloader lets go too, so that its progress task ends.
		downloader.Stop(url);
	}
}
