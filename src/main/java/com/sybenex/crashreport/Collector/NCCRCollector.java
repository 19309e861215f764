/*
 * Builds the JSON reports that describe an app run or a crash, and writes them to files.
 * CollectRunInfo and CollectCrashInfo each assemble a top-level object from private helpers for
 * app, session, OS and device data. The crash variant adds a system section and a crash section
 * whose shape depends on CRASHDATA_TYPE. Callers first fill per-report state through the Set
 * methods (crash time, dump or stack text, breadcrumbs, network requests, handled flag, debugging
 * data), because the crash section reads those fields only while it is being built. The log file
 * name, extra data and log count are static, so every instance shares them. The device id is kept
 * in shared preferences and created once.
 */
package com.sybenex.crashreport.Collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.NCCRLogManager;
import com.sybenex.crashreport.NCCrashReporter;
import com.sybenex.crashreport.Utility.TimeStampUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCCRCollector {
    /**
     * Name of a log file under the dump directory. DUMP and OUTOFMEMORY reports read it, and a
     * sampled report deletes it.
     */
    public static String logcatFileName = "";

    /**
     * Number of log lines attached to a crash report. At zero or below no log is collected, and a
     * sampled report deletes no file.
     */
    public static int MaxLogMessageCount = 5;
    /**
     * JSON object text added as the app section's extra field. It must parse as a JSON object, or
     * the app section fails and is left out of the report.
     */
    public static String extraData;


    public enum CRASHDATA_TYPE {
        DUMP(0),
        STACKTRACE(1),
        SAMPLED(2),
        OUTOFMEMORY(3);

        private final int value;

        CRASHDATA_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the values. A code with no match, such as 4, yields null.
         */
        public static CRASHDATA_TYPE Convert(int value) {
            for (CRASHDATA_TYPE type : CRASHDATA_TYPE.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    // Static: init sets it once, and every report of this run carries it.
    static String appStartTime = "";
    /**
     * Crash time used only by DUMP reports. The other kinds stamp the current time or a dash.
     */
    String appCrashTime = "";
    /**
     * Optional text, added to the report as debuggingData only when not null.
     */
    String debuggingData;
    Queue<Object> breadCrumbs;
    Queue<Object> networkRequests;
    /**
     * crashData and stackData each hold at most one entry, since each setter clears its list
     * before adding.
     */
    List<String> crashData = new ArrayList<String>();
    List<String> stackData = new ArrayList<String>();
    /**
     * Handled flag read only by STACKTRACE reports. The other kinds always report false.
     */
    boolean isHandeld = false;


    /**
     * Returns the run report as JSON text, or an empty string if building it throws. A helper that
     * fails returns null, and JSONObject.put with a null value removes that key, so the report is
     * still built without that section.
     */
    public String CollectRunInfo() {
        try {
            JSONObject collectdData = new JSONObject();
            collectdData.put("app", _collectAppInfo());
            collectdData.put("session", _collectSessionInfo());
            collectdData.put("os", _collectDeviceInfo_OS());
            collectdData.put("device", android.os.Build.MODEL);
            return collectdData.toString();
        } catch (JSONException je) {
            NCCRLogManager.e("JSON 데이터 입력에 실패하였습니다.");
            je.printStackTrace();
        } catch (Exception e) {
            NCCRLogManager.e(("CollectRunInfo : 처리하지 않은 예외가 발생하였습니다"));
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Any existing file at filePath is overwritten. If collection fails, an empty file is still
     * written.
     */
    public void CollectRunInfoToFile(String filePath) {
        Writer output = null;
        try {
            String postData = CollectRunInfo();
            // write the collected JSON data to the given file path
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "utf-8"));
            output.write(postData);
            output.flush();
            // The second close in finally has no effect on an already closed writer. It matters
            // only when write or flush throws.
            output.close();
        } catch (IOException ioe) {
            NCCRLogManager.e("앱 실행정보 파일 생성에 실패하였습니다.");
            ioe.printStackTrace();
        } catch (Exception e) {
            NCCRLogManager.e(("CollectRunInfoToFile : 처리하지 않은 예외가 발생하였습니다"));
            e.printStackTrace();
        } finally {
            if (output != null)
                try {
                    output.close();
                } catch (IOException e) {}
        }
    }


    /**
     * Builds the crash report from the same four sections as the run report, plus system data from
     * DeviceCollector and a crash section shaped by CrashType. Returns an empty string if anything
     * throws outside the helpers.
     */
    public String CollectCrashInfo(CRASHDATA_TYPE CrashType) {
        try {
            JSONObject collectdData = new JSONObject();
            collectdData.put("app", _collectAppInfo());
            collectdData.put("session", _collectSessionInfo());
            collectdData.put("os", _collectDeviceInfo_OS());
            collectdData.put("device", android.os.Build.MODEL);
            collectdData.put("system", _collectDeviceInfo(CrashType));
            // Must come after the Set calls for this crash, because the crash section reads
            // crashData, stackData, breadcrumbs, network requests and appCrashTime at this point.
            collectdData.put("crash", _collectCrashInfo(CrashType));
            if ( debuggingData != null )
                collectdData.put("debuggingData", debuggingData);

            return collectdData.toString();
        } catch (JSONException je) {
            NCCRLogManager.e("JSON 데이터 입력에 실패하였습니다.");
            je.printStackTrace();
        } catch (Exception e) {
            NCCRLogManager.e(("CollectCrashInfo : 처리하지 않은 예외가 발생하였습니다"));
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Same write path as CollectRunInfoToFile, but with a crash report. Any existing file at
     * filePath is overwritten.
     */
    public void CollectCrashInfoToFile(CRASHDATA_TYPE CrashType, String filePath) {
        Writer output = null;
        try {
            String postData = CollectCrashInfo(CrashType);
            // write the collected JSON data to the given file path
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "utf-8"));
            output.write(postData);
            output.flush();
            output.close();
        } catch (IOException ioe) {
            NCCRLogManager.e("앱 Crash 정보 파일 생성에 실패하였습니다.");
            ioe.printStackTrace();
        } catch (Exception e) {
            NCCRLogManager.e(("CollectCrashInfoToFile : 처리하지 않은 예외가 발생하였습니다"));
            e.printStackTrace();
        } finally {
            if (output != null)
                try {
                    output.close();
                } catch (IOException e) {}
        }
    }

    /**
     * Every step matches CollectCrashInfoToFile. The report kind comes only from CrashType, so the
     * caller must pass OUTOFMEMORY to get that shape.
     */
    public void CollectOutOfMemoryCrashInfoToFile(CRASHDATA_TYPE CrashType, String filePath) {
        Writer output = null;
        try {
            String postData = CollectCrashInfo(CrashType);
            // write the collected JSON data to the given file path
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "utf-8"));
            output.write(postData);
            output.flush();
            output.close();
        } catch (IOException ioe) {
            NCCRLogManager.e("앱 Crash 정보 파일 생성에 실패하였습니다.");
            ioe.printStackTrace();
        } catch (Exception e) {
            NCCRLogManager.e(("CollectCrashInfoToFile : 처리하지 않은 예외가 발생하였습니다"));
            e.printStackTrace();
        } finally {
            if (output != null)
                try {
                    output.close();
                } catch (IOException e) {}
        }
    }

    /**
     * Writes the static field, so the new value shows in the session section built by every
     * instance.
     */
    public void SetAppStartTime(String currentDate)
    {
        appStartTime = currentDate;
    }

    public void SetAppCrashTime(String currentDate)
    {
        appCrashTime = currentDate;
    }

    /**
     * Replaces, rather than appends to, the dump data sent by DUMP reports.
     */
    public void SetCrashData(String DataInfo) {
        crashData.clear();
        crashData.add(DataInfo);
    }

    /**
     * Replaces the stack text used by both STACKTRACE and OUTOFMEMORY reports.
     */
    public void SetStackData(String DataInfo) {
        stackData.clear();
        stackData.add(DataInfo);
    }

    /**
     * Stores a reference to the caller's queue, so changes the caller makes to it later show in
     * reports built afterwards.
     */
    public void SetBreadCrumbs(Queue<Object> breadCrumbs ) {
        NCCRLogManager.v("SetBreadCrumbs : " + breadCrumbs.toString());

        this.breadCrumbs = breadCrumbs;
    }

    /**
     * Null is accepted. It means the crash section gets no network_requests key.
     */
    public void SetNetworkRequests(Queue<Object> networkRequests ) {
        if ( networkRequests == null )
        {
            NCCRLogManager.v("SetNetworkRequests : data is null ");
        }
        else {
            NCCRLogManager.v("SetNetworkRequests : " + networkRequests.toString());
        }
        this.networkRequests = networkRequests;
    }

    public void SetLogcatFileName(String fileName) {
        logcatFileName = fileName;
    }

    public void SetExtraData(String data) {
        extraData = data;
    }

    public void SetHandledException(boolean isHandled)
    {
        isHandeld = isHandled;
    }

    /**
     * Reads the version name and version code from the package manager. On API 28 and above the
     * long version code is used; below that the int one is used. Either way it is stored as text,
     * so code 12 becomes "12". Any failure logs and returns null instead of the section.
     */
    private JSONObject _collectAppInfo() throws Exception {

        PackageInfo packageInfo = null;
        try {
            String packageVer = "";
            String packageName = "";
            String buildVersion = "";
            Context context = NCCrashReporter.GetApplicationContext();
            packageName = context.getPackageName();
            if (packageName != null) {
                PackageManager pm = context.getPackageManager();

                if (pm != null) {
                    packageInfo = pm.getPackageInfo(packageName, 0);
                    packageVer = packageInfo.versionName;

                    if (Build.VERSION.SDK_INT < 28) {
                        buildVersion = Integer.toString(packageInfo.versionCode);
                    }
                    else
                    {
                        buildVersion = Long.toString(packageInfo.getLongVersionCode());
                    }
                }
            }
            JSONObject customObject;
            JSONObject collectedData;
            collectedData = new JSONObject();
            collectedData.put("appId", Config.appID);
            collectedData.put("version", packageVer);
            collectedData.put("build", buildVersion);

            // Non-null text that does not parse as a JSON object goes to the JSONException path.
            // That returns null, and the report then drops the whole app section.
            if (extraData != null ) {
                customObject = new JSONObject( extraData );
                collectedData.put("extra", customObject);
            }
            return collectedData;
        } catch (PackageManager.NameNotFoundException nne) {
            NCCRLogManager.e("App 정보 수집에 실패하였습니다.");
            nne.printStackTrace();
        } catch (JSONException je) {
            NCCRLogManager.e("JSON 데이터 입력에 실패하였습니다.");
            je.printStackTrace();
        } catch (Exception e) {
            NCCRLogManager.e(("_collectAppInfo : 처리하지 않은 예외가 발생하였습니다"));
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the id stored under nccrPref_key_did, creating one on first use. A new id is a
     * random UUID with its four dashes removed, so 32 hex characters. It is saved with commit, so
     * it is written before being returned. An empty stored value counts as missing.
     */
    public String GetDevicesUUID() {
        Context context = NCCrashReporter.GetApplicationContext();
        final SharedPreferences prefs = context.getSharedPreferences("nccrPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String uniqueID = null;
        NCCRLogManager.v("GetDevicesUUID");
        uniqueID = prefs.getString("nccrPref_key_did", "");
        if (uniqueID != null && uniqueID.length() != 0) {
            NCCRLogManager.v("nccr deviceId 가 이미 저장되어 있습니다." + uniqueID);
        } else {
            uniqueID = UUID.randomUUID().toString().replace("-", "");
            editor.putString("nccrPref_key_did", uniqueID);
            editor.commit();
            NCCRLogManager.v("nccr deviceId 를 새로 생성하여 저장하였습니다.." + uniqueID);
        }


        return uniqueID;
    }

    /**
     * userId and loginType are always empty strings. The device id is fetched before the try, so a
     * failure there is not caught here but reaches the caller's catch-all.
     */
    private JSONObject _collectSessionInfo() throws Exception {
        NCCRLogManager.v("_collectSessionInfo");
        JSONObject collectdData;
        String strDeviceID = GetDevicesUUID();
        NCCRLogManager.v("_collectSessionInfo deviceID : " + strDeviceID);
        try {
            collectdData = new JSONObject();
            collectdData.put("userId", "");
            collectdData.put("loginType", "");
            collectdData.put("deviceId", strDeviceID);
            collectdData.put("appStartTime", appStartTime);
            return collectdData;
        } catch (JSONException je) {
            NCCRLogManager.e("_collectSessionInfo JSON 데이터 입력에 실패하였습니다.");
            je.printStackTrace();
        } catch (Exception e) {
            NCCRLogManager.e(("_collectSessionInfo : 처리하지 않은 예외가 발생하였습니다"));
            e.printStackTrace();
        }
        NCCRLogManager.e("_collectSessionInfo null");
        return null;
    }

    /**
     * vmType comes from NCCrashReporter, and locale is the default Locale's toString, for example
     * en_US.
     */
    JSONObject _collectDeviceInfo_OS() throws Exception {
        JSONObject collectdData;
        try {
            collectdData = new JSONObject();
            collectdData.put("vmType", NCCrashReporter.GetVMName());
            collectdData.put("name", "Android");
            collectdData.put("version", Build.VERSION.RELEASE);
            collectdData.put("locale", Locale.getDefault().toString());

            return collectdData;
        } catch (JSONException je) {
            NCCRLogManager.e("_collectDeviceInfo_OS JSON 데이터 입력에 실패하였습니다.");
            je.printStackTrace();
        } catch (Exception e) {
            NCCRLogManager.e(("_collectDeviceInfo_OS : 처리하지 않은 예외가 발생하였습니다"));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A new DeviceCollector is made on each call, so no collector state carries from one report to
     * the next.
     */
    private JSONObject _collectDeviceInfo(CRASHDATA_TYPE crashType) {
        DeviceCollector deviceCollector = new DeviceCollector();
        return deviceCollector.GetDeviceInfo(crashType);
    }

    /**
     * Builds the crash section in this order: fixed lastActivity and version fields, per-kind
     * fields from the switch, breadcrumbs and network requests, then a log. For example,
     * STACKTRACE with isHandeld true gives isHandled true, the current time, dataType stacktrace
     * and stackData as data, plus the last MaxLogMessageCount logcat lines.
     */
    private JSONObject _collectCrashInfo(CRASHDATA_TYPE crashType) throws Exception {
        JSONObject collectdData;
        // Never reassigned, so lastActivity is always present as an empty string.
        String last_visible_activity = "";

        try {
            collectdData = new JSONObject();
            collectdData.put("lastActivity", last_visible_activity);
            collectdData.put("nccrVersion", "0.9.9p7");
            NCCRLogManager.v("nccrVersion : " + "0.9.9p7");
            // A null crashType makes this switch throw. The catch below then returns null, and the
            // report loses its crash section.
            switch (crashType) {
                case DUMP:
                    collectdData.put("isHandled", false);
                    collectdData.put("crashTime", appCrashTime);
                    collectdData.put("dataType", "miniDump");
                    collectdData.put("data", new JSONArray(crashData));
                    break;
                case STACKTRACE:
                    collectdData.put("isHandled", isHandeld);
                    collectdData.put("crashTime", TimeStampUtil.getISO8601StringForCurrentDate());
                    collectdData.put("dataType", "stacktrace");
                    collectdData.put("data", new JSONArray(stackData));
                    break;
                case OUTOFMEMORY:
                    collectdData.put("isHandled", false);
                    collectdData.put("crashTime", "-");
                    collectdData.put("dataType", "stacktrace");
                    collectdData.put("data", new JSONArray(stackData));
                    break;
                // Sampled reports carry no dump or stack data, only a one-element array holding an
                // empty string.
                case SAMPLED:
                    collectdData.put("isHandled", false);
                    collectdData.put("crashTime", TimeStampUtil.getISO8601StringForCurrentDate());
                    collectdData.put("dataType", "(sampled)");
                    List<String> emptyList = new ArrayList<String>();
                    emptyList.add("");
                    collectdData.put("data", new JSONArray(emptyList));
                    break;
                // None of the four current values reaches this branch.
                default:
                    collectdData.put("dataType", "");
                    break;
            }

            // Out-of-memory reports carry no breadcrumbs key.
            if ( crashType != CRASHDATA_TYPE.OUTOFMEMORY ) {
                collectdData.put("breadcrumbs", new JSONArray(breadCrumbs));
            }
            // An empty queue is treated like null, so the key is left out.
            if ( networkRequests != null && networkRequests.size() != 0 ) {
                collectdData.put("network_requests", new JSONArray(networkRequests));
            }


            // The text logged here is the report before the log field is added.
            if (crashType == CRASHDATA_TYPE.DUMP) {
                NCCRLogManager.v("_collectCrashInfo 서버 전송용 보고서 [ Dump ]: " + collectdData.toString());
            }
            else if (crashType == CRASHDATA_TYPE.STACKTRACE) {
                NCCRLogManager.v("_collectCrashInfo 서버 전송용 보고서 [ StackTrace ]: " + collectdData.toString());
            }
            else if (crashType == CRASHDATA_TYPE.OUTOFMEMORY){
                NCCRLogManager.v("_collectCrashInfo 서버 전송용 보고서 [ OutOfMemory ]: " + collectdData.toString());
            } else {
                NCCRLogManager.v("_collectCrashInfo 서버 전송용 보고서 [ Sampled ]: " + collectdData.toString());
            }

            // Each log branch returns at once. The sampled branch instead deletes the stored log
            // file, so a sampled report never carries a log.
            if (MaxLogMessageCount > 0) {
                LogCatCollector logcatCollector = new LogCatCollector();
                // DUMP and OUTOFMEMORY read the last MaxLogMessageCount lines from the saved file
                // under the dump path. STACKTRACE asks logcat directly for its most recent lines
                // in time format at every priority.
                if (crashType == CRASHDATA_TYPE.DUMP) {
                    // Collect File
                    collectdData.put("log", logcatCollector.collectLogCatFromFile((NCCrashReporter.GetDumpPath() + "/" + logcatFileName), MaxLogMessageCount));
                    return collectdData;
                } else if (crashType == CRASHDATA_TYPE.STACKTRACE) {
                    // Stacktrace 저장용은 logcatFileName 을 사용하지 않습니다.
                    collectdData.put("log", logcatCollector.collectLogCat(new String[]{"-t", Integer.toString(MaxLogMessageCount), "-v", "time", "*:v"}, null));
                    return collectdData;
                }
                else if (crashType == CRASHDATA_TYPE.OUTOFMEMORY){
                    collectdData.put("log", logcatCollector.collectLogCatFromFile((NCCrashReporter.GetDumpPath() + "/" + logcatFileName), MaxLogMessageCount));
                    return collectdData;
                } else {
                    // Deletes the file at the same path the DUMP and OUTOFMEMORY branches read. A
                    // missing file, or a directory at that path, is left alone.
                    File removeFile = new File(NCCrashReporter.GetDumpPath() + "/" + logcatFileName);
                    if (removeFile != null && removeFile.isFile()) {
                        removeFile.delete();
                    }
                }
            }
            return collectdData;
        } catch (JSONException je) {
            NCCRLogManager.e("_collectCrashInfo JSON 데이터 입력에 실패하였습니다.");
            je.printStackTrace();
        } catch (Exception e) {
            NCCRLogManager.e(("_collectCrashInfo : 처리하지 않은 예외가 발생하였습니다"));
            e.printStackTrace();
        }
        return null;
    }


    /**
     * True only when there is an active network that reports itself connected. A missing
     * ConnectivityManager gives false.
     */
    public boolean IsNetworkAvalable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) NCCrashReporter.GetApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Static pass-through that creates a fresh DeviceCollector for each call.
     */
    public static String GetDeviceInfoString(DefinedField.SYSTEM_INFO_TYPE type) {
        DeviceCollector deviceCollector = new DeviceCollector();
        return deviceCollector.GetDeviceInfoString(type);
    }

    public void SetDebuggingData(String data)
    {
        debuggingData = data;
    }
}
