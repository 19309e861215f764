package com.sybenex.crashreport.Sender;

import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.NCCrashReporter;
import com.sybenex.crashreport.Collector.NCCRCollector;
import com.sybenex.crashreport.Collector.NCCRCollector.CRASHDATA_TYPE;
import com.sybenex.crashreport.Utility.DumpFileUtil;
import com.sybenex.crashreport.Utility.TimeStampUtil;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The report files of the dump folder: dumps left by the native handler become crash reports, and
 * each report file goes to the server URL of its type.
 */
public class StoredReportSender
{
	// Report files handed to a sender and still in the folder (path and time written), so that a
	// later pass does not send them again while their sender runs.
	private static final Set<String> dispatched = new HashSet<String>();

	/**
	 * Turns each "*.dmp" in dumpDir into a "dumprp" crash report with the breadcrumbs and extra data
	 * loaded at init; the dump file is deleted when deleteSource is set.
	 */
	public static void ChangeDumpFileToReport(String dumpDir, NCCRCollector c, int intervalMs, boolean deleteSource)
	{
		File[] files = new File(dumpDir).listFiles();
		if (files == null)
			return;

		for (File dump : files)
		{
			if (!dump.getName().endsWith(".dmp"))
				continue;

			NCCRLogManager.v("ChangeDumpFileToReport : " + dump.getName());
			c.SetCrashData(DumpFileUtil.EncodeBase64(DumpFileUtil.readBytesFromFile(dump.getPath())));
			c.SetAppCrashTime(TimeStampUtil.getISO8601String(new Date(dump.lastModified())));
			c.SetBreadCrumbs(NCCrashReporter.GetBreadCrumbs(false));
			c.SetExtraData(NCCrashReporter.GetExtraData());
			c.CollectCrashInfoToFile(CRASHDATA_TYPE.DUMP, dumpDir + "/" + NCCrashReporter.GetFileNameFromRandomUUDID(Config.NCCFG_CRASHDUMPINFO_EXT));

			if (deleteSource)
				dump.delete();
		}
	}

	/**
	 * Sends every report file of dumpDir on a new thread, one every intervalMs: run info to the
	 * run-info URL, stack traces and dumps to the crash URL, the network monitor file to the net-log
	 * URL. Other files (dumps, logcat, server log, gzip copies) stay.
	 */
	public static void SendFolder(final String dumpDir, NCCRCollector c, final int intervalMs, final boolean autoDelete)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				SendFiles(dumpDir, intervalMs, autoDelete);
			}
		}).start();
	}

	private static synchronized void SendFiles(String dumpDir, int intervalMs, boolean autoDelete)
	{
		File[] files = new File(dumpDir).listFiles();
		if (files == null)
			return;

		Set<String> present = new HashSet<String>();
		for (File file : files)
			present.add(file.getPath() + "@" + file.lastModified());
		dispatched.retainAll(present);

		for (File file : files)
		{
			String url = GetReportUrl(file.getName());
			if (url == null || !dispatched.add(file.getPath() + "@" + file.lastModified()))
				continue;

			ReportSender.Send(url, file.getPath(), autoDelete);
			try {
				Thread.sleep(intervalMs);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static String GetReportUrl(String fileName)
	{
		if (fileName.endsWith("." + Config.NCCFG_RUNINFO_EXT))
			return Config.NCCFG_URL_RUNINFO_REPORT;
		if (fileName.endsWith("." + Config.NCCFG_STACKTRACEINFO_EXT) || fileName.endsWith("." + Config.NCCFG_CRASHDUMPINFO_EXT))
			return Config.NCCFG_URL_CRASH_REPORT;
		if (fileName.equals(Config.NCCFG_NET_MONITOR_FILE))
			return Config.NCCFG_URL_NETMONITOR_REPORT;
		return null;
	}
}
