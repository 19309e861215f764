/*
 * Reports the free and total bytes of the data, external storage and root file systems through
 * StatFs. Each public method picks one Environment directory and passes it to GetFreeMemory or
 * GetTotalSpace, which multiply a block count by the block size.
 */
package com.velrevel.diskutility;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DiskUtils {
    public static long GetFreeInternalMemory(){
        return GetFreeMemory(Environment.getDataDirectory());
    }


    public static long GetFreeExternalMemory(){
        return GetFreeMemory(Environment.getExternalStorageDirectory());
    }


    public static long GetFreeSystemMemory(){
        return GetFreeMemory(Environment.getRootDirectory());
    }


    @SuppressWarnings("deprecation")
    private static long GetFreeMemory(File path){
        StatFs stat = new StatFs(path.getAbsolutePath());

        long blockSize, availableBlocks;
        // The long getters exist from API 18 (JELLY_BEAN_MR2), so older releases use the int
        // versions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            // Available blocks are those usable by applications, which can be fewer than all free
            // blocks.
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();
        }
        else{
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
        }

        // The product is computed in long, so 2,000,000 blocks of 4096 bytes gives 8,192,000,000
        // without int overflow.
        return availableBlocks * blockSize;
    }


    public static long GetTotalInternalMemory(){
        return GetTotalSpace(Environment.getDataDirectory());
    }


    public static long GetTotalExternalMemory(){
        return GetTotalSpace(Environment.getExternalStorageDirectory());
    }


    public static long GetTotalSystemMemory(){
        return GetTotalSpace(Environment.getRootDirectory());
    }


    @SuppressWarnings("deprecation")
    private static long GetTotalSpace(File path){
        StatFs stat = new StatFs(path.getAbsolutePath());

        long blockSize, totalBlocks;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            // The total counts every block of the file system, whether used or not.
            totalBlocks = stat.getBlockCount();
            blockSize = stat.getBlockSize();
        }
        else{
            totalBlocks = stat.getBlockCountLong();
            blockSize = stat.getBlockSizeLong();
        }

        return totalBlocks * blockSize;
    }
}
