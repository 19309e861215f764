/*
 * Exercises the crash reporter's Unity bridge, NCCRForUnity, against a local CrashServer, and
 * reads each upload from server.reports(endpoint) with a ten-second wait. setUp() resets two
 * private NCCrashReporter fields through reflection, so each test behaves like a fresh app start:
 * not initialized and with no recent save. Several tests flip isInitialized back to false between
 * two init() calls, so that files written in one simulated run are picked up and sent by the next.
 * Reports are checked as parsed JSON, by their endpoint and a few fields.
 */
package com.sybenex.crashreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.sybenex.crashreport.Net.NCCRSocketStatistics;
import com.sybenex.crashreport.Sender.ReportSender;
import com.sybenex.crashreport.Utility.TimeStampUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import unityhost.CrashServer;

@RunWith(RobolectricTestRunner.class)
public class NCCRForUnityTest {
    /**
     * Rebuilt per test; its url() is passed to every init, and one test lowers samplingRate before
     * init.
     */
    CrashServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Created before the activity, so its url() is ready before any reporter call.
        server = new CrashServer(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test is a new run of the app: the reporter is not initialised and has saved no report lately.
        set(null, "isInitialized", false);
        set(NCCrashReporter.instance, "lastSaveExceptionFileTime", 0L);
    }

    @Test
    public void initNccrRefusesPlaceholdersThenSendsRunInfo() throws Exception {
        // An empty app id, and the literal placeholder text in place of a URL, are both refused.
        assertFalse(NCCRForUnity.InitNccr(activity, "", server.url(), 100));
        assertFalse(NCCRForUnity.InitNccr(activity, "app-1", "NCCR Server Url", 100));
        // A valid init succeeds and sends one run-info report carrying the app id and a start
        // time.
        JSONObject runInfo = init();
        assertEquals("app-1", runInfo.getJSONObject("app").getString("appId"));
        assertFalse(runInfo.getJSONObject("session").getString("appStartTime").isEmpty());
        // A second init in the same run returns false.
        assertFalse(NCCRForUnity.InitNccr(activity, "app-1", server.url(), 100));
    }

    @Test
    public void moduleHashAskedByTheNativeHandlerIsNullForAModuleNotInTheTable() {
        // A library path that is not in the table answers null rather than a hash.
        assertNull(new BreakpadManager().GetModuleHash("/data/app/lib/arm64/libmain.so"));
    }

    @Test
    public void initCrashReporterSendsRunInfoAndLogToUnityReachesItsTarget() throws Exception {
        // Besides initializing, registers "Reporter" and "OnLog" as the Unity target for log
        // lines.
        assertTrue(NCCRForUnity.InitCrashReporter(activity, "app-1", server.url(), 100, "Reporter", "OnLog"));
        // Consumes the run-info upload so it doesn't linger in the server's queue.
        next("run-info");
        UnityPlayer.sentMessages.clear();
        NCCRForUnity.LogToUnity("hello");
        // A log line reaches Unity as [object, method, text].
        assertArrayEquals(new String[] {"Reporter", "OnLog", "hello"}, UnityPlayer.sentMessages.poll());

        // InitNccr, refused or not, takes the target away.
        NCCRForUnity.InitNccr(activity, "app-1", server.url(), 100);
        NCCRForUnity.LogToUnity("hello");
        assertNull(UnityPlayer.sentMessages.poll());
    }

    @Test
    public void handledExceptionLogSendsStackAndBreadCrumbsOnceInThreeMinutes() throws Exception {
        init();
        NCCRForUnity.StopCrashReport(); // it only logs: reporting goes on
        NCCRForUnity.LeaveBreadCrumb("lobby");
        NCCRForUnity.HandledExceptionLog("first");
        // First handled exception is uploaded with its stack and the breadcrumb left before it.
        JSONObject crash = next("crash").getJSONObject("crash");
        assertEquals("stacktrace", crash.getString("dataType"));
        assertTrue(crash.getBoolean("isHandled"));
        assertEquals("first", crash.getJSONArray("data").getString(0));
        assertTrue(crash.getJSONArray("breadcrumbs").toString().contains("\"lobby\""));

        // Arrives within three minutes of the first, so it is neither uploaded nor kept.
        NCCRForUnity.HandledExceptionLog("second");
        set(NCCrashReporter.instance, "lastSaveExceptionFileTime", System.currentTimeMillis() - 180000);
        NCCRForUnity.HandledExceptionLog("third");
        crash = next("crash").getJSONObject("crash");
        assertEquals("third", crash.getJSONArray("data").getString(0));
        // The report after the gap holds "third" and no trace of the dropped "second".
        assertFalse(crash.getJSONArray("breadcrumbs").toString().contains("second"));
    }

    @Test
    public void networkRequestsSinceTheFirstBreadCrumbGoIntoACrashReport() throws Exception {
        init();
        NCCRSocketStatistics request = new NCCRSocketStatistics();
        request.url = "https://game.test/login";
        request.responseEndTime = TimeStampUtil.getISO8601StringForCurrentDate();
        // A finished request recorded before the exception.
        NCCrashReporter.AddNetworkRequest(request);
        NCCRForUnity.HandledExceptionLog("stack");
        JSONObject crash = next("crash").getJSONObject("crash");
        // The request's URL appears in the crash report's network_requests array.
        assertEquals(request.url, crash.getJSONArray("network_requests").getJSONObject(0).getString("url"));
    }

    @Test
    public void setAppExtraDataGoesWithTheRunInfoThatSendCrashInfoUploads() throws Exception {
        init();
        // A JSON array is refused; only an object is taken as extra data.
        assertFalse(NCCRForUnity.SetAppExtraData("[1]"));
        assertTrue(NCCRForUnity.SetAppExtraData("{\"server\":\"s1\"}"));
        NCCRForUnity.SendRunInfo();
        NCCRForUnity.SendCrashInfo();
        // After both calls, a run-info upload carries the object under app.extra.
        assertEquals("s1", next("run-info").getJSONObject("app").getJSONObject("extra").getString("server"));
    }

    @Test
    public void getDeviceInfoStringAnswersEachTypeFromTheDevice() throws Exception {
        init();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Faked memory: 4000 total and 1000 available.
        memory.totalMem = 4000;
        memory.availMem = 1000;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // Data partition with 10 blocks, 5 free and 2 available. Code 2 answers 10 * BLOCK_SIZE
        // and code 3 answers 2 * BLOCK_SIZE, so free space is counted from available blocks, not
        // free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10, 5, 2);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier 1");
        // Expected network type, read from the same connectivity service the reporter uses.
        String network = activity.getSystemService(ConnectivityManager.class).getActiveNetworkInfo().getTypeName();

        List<String> answers = new ArrayList<>();
        // Codes 0 to 7 in turn; code 7 answers an empty string.
        for (int code = 0; code <= 7; code++) {
            answers.add(NCCRForUnity.GetDeviceInfoString(code));
        }
        assertEquals(Arrays.asList("4000", "1000", "" + 10 * ShadowStatFs.BLOCK_SIZE, "" + 2 * ShadowStatFs.BLOCK_SIZE,
                network, "Carrier 1", Build.SUPPORTED_ABIS[0], ""), answers);
    }

    @Test
    public void crashDumpLeftByTheHandlerIsSentByTheNextInitWithTheBreadCrumbsBeforeIt() throws Exception {
        init();
        NCCRForUnity.LeaveBreadCrumb("boss fight");
        // A dump left as though the previous run crashed.
        File dump = placeDump();
        set(null, "isInitialized", false); // the next run of the app
        init();
        // The next init uploads the dump with the breadcrumbs of the run that left it.
        JSONObject crash = next("crash").getJSONObject("crash");
        assertEquals("miniDump", crash.getString("dataType"));
        // "AQID" is the Base64 form of the dump's bytes 1, 2, 3.
        assertEquals("AQID", crash.getJSONArray("data").getString(0));
        assertTrue(crash.getJSONArray("breadcrumbs").toString().contains("boss fight"));
        // Once sent, the dump file is removed and the breadcrumbs it carried are cleared.
        assertFalse(dump.exists());
        assertFalse(NCCrashReporter.GetBreadCrumbs(false).toString().contains("boss fight"));
    }

    @Test
    public void clearedBreadCrumbsStayClearedForTheNextRun() throws Exception {
        init();
        NCCRForUnity.LeaveBreadCrumb("boss fight");
        // Cleared before the crash, so the dump sent by the next run carries no breadcrumbs.
        NCCrashReporter.ClearBreadCrumbs();
        placeDump();
        set(null, "isInitialized", false);
        init();
        assertEquals(0, next("crash").getJSONObject("crash").getJSONArray("breadcrumbs").length());
    }

    @Test
    public void samplingRateZeroSendsReportsWithoutStackOrBreadCrumbs() throws Exception {
        // Set before init, so the run takes a sampling rate of zero.
        server.samplingRate = 0;
        init();
        NCCRForUnity.HandledExceptionLog("stack");
        JSONObject crash = next("crash").getJSONObject("crash");
        // With sampling at zero a report still goes out, but its type is "(sampled)", data holds
        // one empty string and there are no breadcrumbs.
        assertEquals("(sampled)", crash.getString("dataType"));
        assertEquals("[\"\"]", crash.getJSONArray("data").toString());
        assertEquals(0, crash.getJSONArray("breadcrumbs").length());
    }

    @Test
    public void sendCrashInfoRoutesEachReportFileByType() throws Exception {
        init();
        File dir = new File(NCCrashReporter.GetDumpPath());
        // One file per extension, each body naming its own file so the upload can be traced back
        // to it.
        for (String name : new String[] {"a.runrp", "b.tracerp", "c.dumprp", "NetMonitor.netrp", "d.logcat", "e.dmp"}) {
            Files.write(new File(dir, name).toPath(), ("{\"file\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        NCCRForUnity.SendCrashInfo();
        // .runrp goes to run-info, .tracerp and .dumprp go to crash in either order (hence the
        // set), and .netrp goes to net-log.
        assertEquals("a.runrp", next("run-info").getString("file"));
        assertEquals(new HashSet<>(Arrays.asList("b.tracerp", "c.dumprp")),
                new HashSet<>(Arrays.asList(next("crash").getString("file"), next("crash").getString("file"))));
        assertEquals("NetMonitor.netrp", next("net-log").getString("file"));
        // .logcat and .dmp files are not sent by this call and stay on disk.
        assertTrue(new File(dir, "d.logcat").exists() && new File(dir, "e.dmp").exists());
    }

    @Test
    public void aReportAnswered400IsDeletedEvenWhenKeptAfterSending() throws Exception {
        File good = new File(activity.getFilesDir(), "good.tracerp");
        File bad = new File(activity.getFilesDir(), "bad.tracerp");
        Files.write(good.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        Files.write(bad.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        // run() is called directly, so each upload finishes before the next line.
        new ReportSender(server.url() + "/cr/v1.0/crash/", good.getPath(), false).run();
        new ReportSender(server.url() + "/cr/v1.0/crash/", bad.getPath(), false).run();
        // The valid report is kept, while the non-JSON one the server rejects with 400 is deleted.
        assertTrue(good.exists());
        assertFalse(bad.exists());
    }

    /** Inits the reporter as the game does and returns the run-info report it sends. */
    JSONObject init() throws Exception {
        // Every test that calls this starts uninitialized, so the call must succeed.
        assertTrue(NCCRForUnity.InitNccr(activity, "app-1", server.url(), 100));
        return next("run-info");
    }

    JSONObject next(String endpoint) throws InterruptedException {
        // Uploads come from other threads, so the wait is up to ten seconds; the failure message
        // names the endpoint that got nothing.
        JSONObject report = server.reports(endpoint).poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + endpoint + " report", report);
        return report;
    }

    /** A dump as the native handler leaves it when Crash() ends the process. */
    static File placeDump() throws Exception {
        // Written in the reporter's dump directory with the .dmp extension.
        File dump = new File(NCCrashReporter.GetDumpPath(), "1700000000-42.dmp");
        Files.write(dump.toPath(), new byte[] {1, 2, 3});
        return dump;
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Reads private fields of NCCrashReporter; owner is null for a static field and the
        // instance for an instance field.
        Field field = NCCrashReporter.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
