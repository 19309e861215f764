/*
 * Collects per-connection HTTPS statistics and periodically writes them as a JSON report.
 * Initialize installs a socket factory that receives the static stats vector, records system
 * details once and starts a timer. Each run of ProcessNetMonitorData copies the vector, turns
 * complete entries into JSON beside the system block, overwrites NetMonitor.netrp in the work
 * directory, removes the written entries and then calls SendStoredReportFiles. Runs happen on the
 * caller's thread and on the timer's thread while sockets keep adding entries; Vector's methods
 * are synchronized, and the copy gives each run a fixed set.
 */
package com.sybenex.crashreport.Net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.sybenex.crashreport.Collector.DeviceCollector;
import com.sybenex.crashreport.Collector.NCCRCollector;
import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.NCCrashReporter;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCCRNetworkMonitor {

    /**
     * Built once in Initialize and reused in every report; empty until then.
     */
    static JSONObject objSystem = new JSONObject();
    /**
     * The socket factory gets this same instance; within this class it is only copied and removed
     * from.
     */
    static Vector<NCCRSocketStatistics> stats = new Vector<NCCRSocketStatistics>();

    /**
     * Null until StartRepeat runs, so stopRepeat does nothing before that.
     */
    static Timer timer;
    /**
     * Four minutes between scheduled runs.
     */
    static Integer Interval = Config.NCCFG_SENED_NETWORKMONITOR_INTERVAL;
    /**
     * Directory that receives the report file; set only after the factory has been installed.
     */
    private static String workPath;

    public static boolean Initialize(String path) {

        try {
            // Only HttpsURLConnection instances created after this call take the wrapping factory.
            // If it fails, the method returns before workPath, objSystem or the timer are set up.
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    new NCCRSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault(), stats));
        }
        catch( Exception e ){
            e.printStackTrace();
            return false;
        }

        workPath = path;
        objSystem = _conllectSystem();
        StartRepeat();
        return true;
    }

    public static boolean SaveNetMonitorData() {

        if (stats.size() == 0) {
            return false;
        }

        if( !NCCrashReporter.IsEnableNetMonitor() ){
            return false;
        }

        // Sockets opened meanwhile add to stats; only this copy is collected and then cleared.
        Vector<NCCRSocketStatistics> collected = new Vector<NCCRSocketStatistics>(stats);
        // Null means no entry in the copy is complete yet; nothing is removed then, so those
        // entries wait for a later run.
        JSONArray arrStats = _collectRequest(collected);
        if (arrStats == null ) {
            return false;
        }

        // Same name every time, and FileOutputStream without append truncates, so each save
        // replaces the previous report.
        String report_file_path = workPath + '/' + "NetMonitor.netrp";
        NCCRLogManager.v("SaveRunInfo : " + report_file_path);

        JSONObject objData = new JSONObject();

        try {
            objData.put("system", objSystem);
            objData.put("network_requests", arrStats);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NCCRLogManager.v("Network monitoring report file : \n" + objData.toString());

        Writer w = null;
        try {
            // Written as UTF-8 regardless of the platform default.
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(report_file_path), "utf-8"));
            w.write(objData.toString());
            w.flush();
            w.close();
        } catch (IOException e) {
            NCCRLogManager.e("Network monitoring 보고서 파일 생성에 실패하였습니다.");
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            NCCRLogManager.e("SaveNetMonitorData : 처리하지 않은 예외가 발생하였습니다");
            e.printStackTrace();
            return false;
        } finally {
            // Runs after the close in the try block as well; closing an already closed
            // BufferedWriter has no effect.
            try {
                if (w != null)
                    w.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The copied entries are cleared only after a successful write, so entries kept after a
        // failed write are tried again at the next run.
        stats.removeAll(collected);
        return true;
    }

    /**
     * Sending happens only after a successful save; an empty, disabled or failed save skips
     * SendStoredReportFiles.
     */
    public static void ProcessNetMonitorData() {
        if (!SaveNetMonitorData()) {
            return;
        }

        NCCrashReporter.SendStoredReportFiles();
    }

    protected static JSONObject _conllectSystem() {

        //APP VERSION과 BUILD정보를 가져오는 로직
        String appVersion = "";
        String appBuild = "";
        try {
            // A null context or package info raises an exception that the generic catch absorbs,
            // leaving both strings empty while the rest of the block is still built.
            Context context = NCCrashReporter.GetApplicationContext();
            String package_name = context.getPackageName();
            if( package_name != null ){
                PackageManager pm = context.getPackageManager();
                if( pm != null ){
                    PackageInfo packageInfo = pm.getPackageInfo(package_name, 0);
                    appVersion = packageInfo.versionName;

                    // API 28 and later read getLongVersionCode; older versions read the int
                    // versionCode field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        appBuild = Long.toString(packageInfo.getLongVersionCode());
                    else
                        appBuild = Integer.toString(packageInfo.versionCode);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            NCCRLogManager.e("NCCRNetworkMonitor App Build 정보 수집에 실패하였습니다.");
            e.printStackTrace();
        }
        catch (Exception e) {
            NCCRLogManager.e("NCCRNetworkMonitor _conllectSystem : 처리하지 않은 예외가 발생하였습니다");
            e.printStackTrace();
        }

        NCCRCollector collector = new NCCRCollector();
        DeviceCollector devicecollector = new DeviceCollector();
        JSONObject system = new JSONObject();
        try {
            system.put("appId", Config.appID);
            system.put("appVersion", appVersion);
            system.put("appBuild", appBuild);
            system.put("deviceId", collector.GetDevicesUUID());
            system.put("osName", "android");
            system.put("osVersion", Build.VERSION.RELEASE);
            system.put("osLocale", Locale.getDefault().toString());
            system.put("device", Build.MODEL);
            system.put("vmType", NCCrashReporter.GetVMName());
            // The carriers from DeviceCollector are wrapped into a JSON array.
            system.put("networkCarriers", new JSONArray(devicecollector.GetCarriers()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return system;
    }

    protected static JSONArray _collectRequest(Vector<NCCRSocketStatistics> collected) {
        JSONArray arr = null;
        try {
            arr = new JSONArray();
            for (NCCRSocketStatistics stat : collected) {
                // An entry is written only when all five strings are filled. For example, a socket
                // whose request went out but whose response never arrived has an empty
                // responseEndTime and is skipped. Skipped entries are still in the caller's copy,
                // so the caller's removeAll drops them after a successful write.
                if (stat.url.length() == 0 ||
                        stat.httpMethod.length() == 0 ||
                        stat.requestStartTime.length() == 0 ||
                        stat.responseEndTime.length() == 0 ||
                        stat.responseContentType.length() == 0)
                    continue;

                JSONObject arrayElement = new JSONObject();
                arrayElement.put("url", stat.url);
                NCCRLogManager.v("Network monitoring report file stat.url : \n" + stat.url);
                arrayElement.put("httpMethod", stat.httpMethod);
                arrayElement.put("httpStatusCode", stat.httpStatusCode);
                arrayElement.put("requestStartTime", stat.requestStartTime);
                arrayElement.put("responseEndTime", stat.responseEndTime);
                arrayElement.put("responseContentType", stat.responseContentType);
                arrayElement.put("dataOutBytes", stat.dataOutBytes);
                arrayElement.put("dataInBytes", stat.dataInBytes);

                arr.put(arrayElement);
                Log.v(NCCRLogManager.tag, "Network monitor stats : " + stat.toString());
            }

            // An empty array becomes null, so the caller writes no file without requests.
            if (arr.length() == 0) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return arr;
    }


    /**
     * One shared TimerTask; java.util.Timer throws IllegalStateException when a task already
     * scheduled or cancelled is scheduled again, so it can be scheduled only once per process.
     */
    static TimerTask addTask = new TimerTask() {
        @Override
        public void run() {
            NCCRNetworkMonitor.ProcessNetMonitorData();
        }
    };

    public static void StartRepeat() {
        // This first run is on the caller's thread; with delay 0 the timer then runs it again at
        // once on its own thread, and then every Interval milliseconds.
        ProcessNetMonitorData();
        // new Timer() starts a non-daemon background thread.
        timer = new Timer();
        timer.schedule(addTask, 0, Interval);
    }

    public static void stopRepeat() {
        // Future runs stop, a run already in progress finishes, and no final save is made.
        if (timer != null)
            timer.cancel();
    }
}
