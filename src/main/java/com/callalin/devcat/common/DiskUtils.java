/*
 * Answers free-space queries with a new StatFs on each call, so every result reflects the
 * partition at that moment.
 */
package com.callalin.devcat.common;

import android.os.Environment;
import android.os.StatFs;

public class DiskUtils {
    /**
     * Available bytes of the internal data partition when isCloudSave, else of external storage.
     */
    public static long freeSpace(boolean isCloudSave) {
        String path = isCloudSave ? Environment.getDataDirectory().getPath()
                : Environment.getExternalStorageDirectory().getPath();
        // Uses available blocks, not free ones: with 20 free and 10 available blocks it reports 10
        // × 4096.
        return new StatFs(path).getAvailableBytes();
    }
}
