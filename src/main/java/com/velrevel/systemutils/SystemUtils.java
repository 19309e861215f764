/*
 * Reads the first line of /proc/meminfo and returns its numeric field converted from kilobytes to
 * megabytes, or 0 if the file cannot be read.
 */
package com.velrevel.systemutils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class SystemUtils {
    public static long GetTotalInternalMemory() {
        long totalMemInMB = 0;

        String dataPath = "/proc/meminfo";


        FileReader fReader;
        try {
            fReader = new FileReader(dataPath);

            BufferedReader bReader = new BufferedReader(fReader, 1024);
            // Only the first line is read; on Linux that is the MemTotal entry, so "MemTotal:
            // 3809032 kB" splits into three parts and 3809032 / 1024 gives 3719 after integer
            // truncation.
            String itemName = bReader.readLine();

            String[] rawData = itemName.split("\\s+");
            if (rawData.length > 0) {
                //the second spot is numerical value.
                totalMemInMB = Integer.parseInt(rawData[1]);

                //convert to MB from KB
                totalMemInMB /= 1024;
            }

            bReader.close();
            fReader.close();
        } catch (IOException e) {
        }

        // Stays 0 when an IOException occurs before the value is parsed.
        return totalMemInMB;
    }
}
