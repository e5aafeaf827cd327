/*
 * Reports storage locations and free space for a Unity host, logging under the "Unity" tag.
 * GetExternalPath resolves a folder under primary external storage, creating it if needed.
 * GetFreeDiskSpace picks a volume from the path and returns StatFs block size times available
 * blocks for it.
 */
package ru.sollebex.diskutils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class DiskUtils {
    public String GetExternalPath(String assetsDir)
    {
        // Stays empty when the folder is missing and mkdirs fails, so callers get "" rather than a
        // path that does not exist.
        String result = "";

        File path = new File(Environment.getExternalStorageDirectory(), assetsDir);
        if (!path.exists()) {
            if (path.mkdirs()) {
                result = path.getPath();
            }
        } else
        {
            result = path.getPath();
        }

        return result;
    }

    public long GetFreeDiskSpace(String path, boolean external)
    {
        if(path != null)
        {
            File loadPath = new File(path);
            Log.w("Unity", "path=" + path);

            // SECONDARY_STORAGE is tried first; when it is unset or empty, the primary external
            // storage root becomes the prefix to compare against.
            String strSDCardPath = System.getenv("SECONDARY_STORAGE");
            Log.w("Unity", "strSDCardPath=" + strSDCardPath);

            if ((strSDCardPath == null) || (strSDCardPath.length() == 0))
            {
                strSDCardPath = Environment.getExternalStorageDirectory().getPath();
                Log.w("Unity", "strSDCardPath=" + strSDCardPath);
            }

            if (strSDCardPath == null) {
                external = false;
                Log.w("Unity", "external=" + external);
            } else
            {
                Log.w("Unity", "strSDCardPath=" + strSDCardPath);
                // A plain substring test on the absolute path; the flag is recomputed here, so the
                // caller's external argument only counts when path is null.
                if (loadPath.getAbsolutePath().contains(strSDCardPath))
                {
                    external = false;
                    Log.w("Unity", "external=" + external);
                }
                else
                {
                    external = true;
                    Log.w("Unity", "external=" + external);
                }
            }
        }

        if(!external)
        {
            File dataDirectory = Environment.getDataDirectory();
            StatFs stats = new StatFs(dataDirectory.getPath());
            long blockSize = stats.getBlockSize();
            long availableBlocks = stats.getAvailableBlocks();
            // Both operands are long, so 4096-byte blocks times 1,000,000 free blocks gives
            // 4,096,000,000 without int overflow.
            long availableBytes = blockSize * availableBlocks;
            Log.w("Unity", "Free space avalible " + availableBytes);

            return availableBytes;
        }else
        {
            StatFs stats = getStats(external);

            long freeBlocks = stats.getAvailableBlocks();
            long blockSize = stats.getBlockSize();
            long availableBytes = freeBlocks * blockSize;
            Log.w("Unity", "Free space avalible " + availableBytes);

            return availableBytes;
        }
    }

    /**
     * Builds StatFs for the primary external storage root.
     */
    private static StatFs getStats(boolean external)
    {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return new StatFs(path);
    }
}
