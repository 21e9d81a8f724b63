/*
 * Reports total and available space in kilobytes, for external storage or for the data directory,
 * using StatFs. It picks the int or long block getters by API level.
 */
package com.calvemex.petmaster.tools;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class StorageInfo
{
    private final static long KILO_BYTE=1024;

    public static long totalSpace( boolean external )
    {
        StatFs stats = getStats(external);
        // Below JELLY_BEAN_MR2 only the int getters exist. The cast to long makes the product
        // overflow-safe: 1,000,000 blocks × 4096 bytes is 4,096,000,000, above int's maximum.
        long totalSpace =  (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                            ? (long) stats.getBlockCount()*stats.getBlockSize()
                            : stats.getBlockCountLong()*stats.getBlockSizeLong();

        // Integer division truncates, so 4,096,000,000 bytes gives 4,000,000 KB.
        return totalSpace / KILO_BYTE;
    }

    public static long availableSpace( boolean external )
    {
        StatFs stats = getStats(external);
        long availableSpace =  (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                            ? (long) stats.getAvailableBlocks()*stats.getBlockSize()
                            : stats.getAvailableBlocksLong()*stats.getBlockSizeLong();

        return availableSpace / KILO_BYTE;
    }

    private static StatFs getStats( boolean external )
    {
        String path = external ? Environment.getExternalStorageDirectory().getAbsolutePath()
                               : Environment.getDataDirectory().getAbsolutePath();

        return new StatFs(path);
    }

 }
