package ru.sollebex.diskutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiskUtilsTest {
	private final DiskUtils diskUtils = new DiskUtils();

	@Test
	public void externalPathIsCreatedUnderExternalStorage() throws Exception {
		File expected = new File(Environment.getExternalStorageDirectory(), "assets/bundles");

		assertEquals(expected.getPath(), diskUtils.GetExternalPath("assets/bundles"));
		assertTrue(expected.isDirectory());
		// An existing folder is returned as it is; one that mkdirs can't make gives "".
		assertEquals(expected.getPath(), diskUtils.GetExternalPath("assets/bundles"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "blocker").createNewFile());
		assertEquals("", diskUtils.GetExternalPath("blocker/sub"));
	}

	@Test
	public void freeSpaceComesFromInternalOrExternalStorage() {
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 30);
		long block = ShadowStatFs.BLOCK_SIZE;
		String underExternal = new File(Environment.getExternalStorageDirectory(), "assets").getPath();

		// A path under the primary external storage counts as internal, any other as external.
		assertEquals(10 * block, diskUtils.GetFreeDiskSpace(underExternal, true));
		assertEquals(30 * block, diskUtils.GetFreeDiskSpace("/mnt/other/assets", false));
		// Without a path the caller's flag decides.
		assertEquals(30 * block, diskUtils.GetFreeDiskSpace(null, true));
		assertEquals(10 * block, diskUtils.GetFreeDiskSpace(null, false));
	}
}
