/*
 * Robolectric test of the memory and disk figures from SystemUtils and DiskUtils. It registers
 * StatFs figures for the data directory from the host disk's sizes, counted in ShadowStatFs
 * blocks. It then expects DiskUtils to give back block count times block size.
 */
package com.velrevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.velrevel.diskutility.DiskUtils;
import com.velrevel.systemutils.SystemUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FiguresTest {
    @Test
    public void memoryAndDiskFiguresArePositive() {
        assertTrue(SystemUtils.GetTotalInternalMemory() > 0);

        // The device's part: its data partition is this machine's disk.
        File disk = new File("/");
        long blocks = disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE;
        long available = disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) blocks,
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) available);

        // Dividing and then multiplying drops any remainder, so the expected total is the disk
        // size rounded down to whole blocks.
        assertEquals(blocks * ShadowStatFs.BLOCK_SIZE, DiskUtils.GetTotalInternalMemory());
        assertEquals(available * ShadowStatFs.BLOCK_SIZE, DiskUtils.GetFreeInternalMemory());
        assertTrue(DiskUtils.GetFreeInternalMemory() > 0);
    }
}
