package com.sybenex.crashreport.Collector;

import android.text.TextUtils;

import com.sybenex.crashreport.NCCRLogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's own log lines for a report's "log", joined with "\n"; "" when they cannot be read.
 */
public class LogCatCollector {

    /**
     * Runs logcat with the given arguments (with "-t N" it prints the last N lines and exits). The
     * stack trace report passes no logcat file name, and the lines are only returned.
     */
    public String collectLogCat(String[] logcatArgs, String logcatFileName) {
        List<String> command = new ArrayList<String>();
        command.add("logcat");
        command.addAll(Arrays.asList(logcatArgs));
        try {
            Process logcat = new ProcessBuilder(command).redirectErrorStream(true).start();
            return TextUtils.join("\n", readLines(new BufferedReader(new InputStreamReader(logcat.getInputStream())), Integer.MAX_VALUE));
        } catch (IOException e) {
            NCCRLogManager.e("collectLogCat : " + e);
        }
        return "";
    }

    /**
     * The last maxLines lines of a logcat file saved for a dump; the file is deleted once read.
     */
    public String collectLogCatFromFile(String filePath, int maxLines) {
        try {
            String log = TextUtils.join("\n", readLines(new BufferedReader(new FileReader(filePath)), maxLines));
            new File(filePath).delete();
            return log;
        } catch (IOException e) {
            NCCRLogManager.e("collectLogCatFromFile : " + e);
        }
        return "";
    }

    private static List<String> readLines(BufferedReader reader, int maxLines) throws IOException {
        List<String> lines = new ArrayList<String>();
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
                if (lines.size() > maxLines) {
                    lines.remove(0);
                }
            }
        } finally {
            reader.close();
        }
        return lines;
    }
}
