/*
 * Sets up an Android crash reporter from static state and then files and uploads its reports. An
 * InitCrashReporter overload checks the app id and server URL and builds the endpoint URLs in
 * Config. It then creates the report folder, starts the native dump handler and the exception
 * handler, turns leftover dumps into reports and writes a run-info file. Later, exception calls
 * write throttled, optionally sampled trace files into that folder and ask StoredReportSender to
 * upload it when a network is available. The HandledException and UnHandledException calls,
 * SaveExceptionOutOfMemory and SendStoredReportFiles return early until isInitialized is set.
 */
package com.sybenex.crashreport;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sybenex.crashreport.Collector.NCCRBreadCrumbs;
import com.sybenex.crashreport.Collector.NCCRBreadCrumbs.BREADCRUMB_TYPE;
import com.sybenex.crashreport.Collector.NCCRCollector;
import com.sybenex.crashreport.Collector.NCCRCollector.CRASHDATA_TYPE;
import com.sybenex.crashreport.Collector.NetworkRequest;
import com.sybenex.crashreport.ExceptionHandler.NCExceptionHandler;
import com.sybenex.crashreport.Net.NCCRNetworkMonitor;
import com.sybenex.crashreport.Net.NCCRSocketStatistics;
import com.sybenex.crashreport.Sender.StoredReportSender;
import com.sybenex.crashreport.Utility.NCCRPropertiesReader;
import com.sybenex.crashreport.Utility.NCGMVMTypeReader;
import com.sybenex.crashreport.Utility.TimeStampUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class NCCrashReporter {

	/**
	 * Breadcrumb queue, created during initialization with Config.NCCFG_BREADCRUMS_MAX slots; it
	 * stays null before that, so every wrapper below null-checks it and logs instead of throwing.
	 */
	private static NCCRBreadCrumbs breadCrumbs;
	/**
	 * Queue of recorded socket statistics, created alongside breadCrumbs and guarded the same way
	 * by its wrappers.
	 */
	private static NetworkRequest networkRequest;

	private static Context applicationContext = null;
	private static File dirSaveFileDir;
	/**
	 * Percentage of exception reports that keep their full payload; the default of 100 keeps every
	 * report, and InitServerProperties or SetSamplingRate can lower it.
	 */
	private static int samplingRate = 100;
	private static boolean isEnableNetMonitor = false;
	private static boolean isLiveApp = true;

	private static String vmTypeName;
	private static String dumpPath;
	/**
	 * Result of BreakpadManager.Initialize: 0 aborts initialization, while 1 and 2 pick which
	 * "initialized" breadcrumb is left at the end of setup.
	 */
	public static int resultBreakpadInitialize;

	/**
	 * Lookup from the uppercase SHA-1 hex of a module path to a module name, read by
	 * GetModuleNameHash.
	 */
	private static Dictionary<String, String> moduleDic = new Hashtable<String, String>();
	private static boolean isInitialized = false;

	
	//마지막 오류 저장시간
	private long lastSaveExceptionFileTime = 0; //exception 발생시 계속 에러가 발생하는 경우가 있어서, 3분에 1번만 저장하도록 처리
	
	//현재 사용자 정의 데이터
	private static String extraData = null;
	
	/**
	 * Eager singleton; the static exception entry points route through it because the
	 * save-throttling timestamp is an instance field.
	 */
	static final NCCrashReporter instance = new NCCrashReporter();

	public static NCCrashReporter getInstance() {
		return instance;
	}

	/**
	 * VM Type 정보 가져오는 함수
	 * 
	 * @return String : VM Type 명칭
	 */
	public static String GetVMName() {
		// Returns the cached name once one has been read, so SharedPreferences is consulted only
		// until a value is found.
		if (vmTypeName != null && vmTypeName.length() != 0) {
			NCCRLogManager.v("VM Type이 이미 저장되어 있습니다."+vmTypeName);
			return vmTypeName;
		}

		// Needs applicationContext, so this must run after an InitCrashReporter overload has
		// stored it.
		SharedPreferences sharedPreferences = GetApplicationContext().getSharedPreferences("nccrPref", 0);
		vmTypeName = sharedPreferences.getString("nccrPref_key_vmtype", null);
		// When nothing is stored, the Unknown name is returned but not cached, so the next call
		// reads the preferences again.
		if (vmTypeName == null) {
			NCCRLogManager.v("VM Type = Unknown" );
			return Config.VM_TYPE.Unknown.toString();
		}
		return vmTypeName;
	}

	/**
	 * dump 파일이 저장될 경로명 리턴 함수
	 * 
	 * @return String : dump 파일이 저장될 경로명
	 */
	public static String GetDumpPath() {
		return dumpPath;
	}

	/**
	 * SamplingRate 알려주는 함수
	 * 
	 * @return int : 샘플링 비율
	 */
	public static int GetSamplingRate() {
		return samplingRate;
	}

	/**
	 * SerVerProperties에서 받아오는 비율로 설정되는 함수
	 * 
	 * @param val
	 *            : 샘플링 비율
	 */
	public static void SetSamplingRate(int val) {
		samplingRate = val;
		NCCRLogManager.v("[ServerProperties] samplingRate = " + samplingRate);
	}

	/**
	 * App이 가동 중인지 여부를 알려주는 함수. 초기값은 true.
	 * 
	 * @param isLive
	 *            : 현재 App이 가동 중인지 여부
	 */
	public static void SetAppMode(Boolean isLive) {
		isLiveApp = isLive;
		if (isLiveApp) {
			NCCRLogManager.v("[ServerProperties] App mode = Live");
		} else {
			NCCRLogManager.v("[ServerProperties] App mode = Dev");
		}
	}

	/**
	 * NCCR 초기화하는 함수. <br>
	 * AppID는 NCCR 서버에서 앱을 구분할 Key로 사용한다. <br>
	 * 
	 * @param act
	 *            : 메인 액티비티
	 * @param appID
	 *            : 애플리케이션 아이디
	 * @param trackUrl
	 *            : NCCR 서버 URL
	 * @param maxLogCount
	 *            : 수집할 최대 로그수
	 */
	public boolean InitNccr(Activity act, String appID, String trackUrl, int maxLogCount) {
		return InitCrashReporter(act, appID, trackUrl, maxLogCount);
	}

	/**
	 * Activity entry point: takes the application's context and forwards to the Context overload,
	 * which stores the context again itself.
	 */
	public static boolean InitCrashReporter(Activity act, String appID, String trackUrl, int maxLogCount) {
		if (act == null) {
			Log.e(NCCRLogManager.tag, "Initialize failed. - activity is null");
			return false;
		}

		applicationContext = act.getApplication().getApplicationContext();

		return InitCrashReporter(applicationContext, appID, trackUrl, maxLogCount);
	}

	/**
	 * Same forwarding as the Activity overload, for callers that only hold the Application.
	 */
	public static boolean InitCrashReporter(Application app, String appID, String trackUrl, int maxLogCount) {
		if (app == null) {
			Log.e(NCCRLogManager.tag, "Initialize failed. - activity is null");
			return false;
		}
		applicationContext = app.getApplicationContext();
		return InitCrashReporter(applicationContext, appID, trackUrl, maxLogCount);
	}
	
	/**
	 * NCCR 초기화하는 함수. <br>
	 * AppID는 NCCR 서버에서 앱을 구분할 Key로 사용한다. <br>
	 * 
	 * @param appcontext
	 *            : 애플리케이션 컨텍스트
	 * @param appID
	 *            : 애플리케이션 아이디
	 * @param trackUrl
	 *            : NCCR 서버 URL
	 * @param maxLogCount
	 *            : 수집할 최대 로그수
	 */
	public static boolean InitCrashReporter(Context appcontext, String appID, String trackUrl, int maxLogCount) {
		// A second call is refused, but any call that returned false earlier leaves the flag
		// clear, so initialization can be retried.
		if (isInitialized) {
			Log.e(NCCRLogManager.tag, "Initialize failed. - aleady initialized");
			return false;
		}

		// Runs before any argument check, so the VM type read is started even when initialization
		// then fails.
		NCGMVMTypeReader.ReadAndStore(Config.NCCFG_VMTYPE_TIMELIMIT, Config.NCCFG_VMTYPE_INTERVAL, Config.NCCFG_VMTYPE_INCINTERVALRATE);

		if (appcontext == null) {
			Log.e(NCCRLogManager.tag, "Initialize failed. - activity is null");
			return false;
		}

		if (appID.length() == 0) {
			Log.e(NCCRLogManager.tag, "Initialize failed. - App ID is empty");
			return false;
		}

		// These literal strings are rejected so that a template value copied unchanged into the
		// app is caught here.
		if (appID.contentEquals("NCCR AppId")) {
			Log.e(NCCRLogManager.tag, "Initialize failed. - Please set NCCR AppId");
			return false;
		}

		if (trackUrl.contentEquals("NCCR Server Url")) {
			Log.e(NCCRLogManager.tag, "Initialize failed. - Please set NCCR Server Url");
			return false;
		}

		if (trackUrl.length() == 0) {
			Log.e(NCCRLogManager.tag, "Initialize failed. - NCCR server url is empty");
			return false;
		}

		// Requests above Config.NCCFG_LOGCAT_LIMIT are clamped to that limit rather than rejected.
		if (maxLogCount > Config.NCCFG_LOGCAT_LIMIT) {
			Log.e(NCCRLogManager.tag, "NCCR is not allowed to collect more than 2000 Android logcat.");
			Log.e(NCCRLogManager.tag, "NCCR has reset logCatCount to 2000");
			maxLogCount = Config.NCCFG_LOGCAT_LIMIT;
		}

		// Normalises the base URL before the endpoints are appended: "base/ " becomes "base",
		// giving a crash endpoint of "base/cr/v1.0/crash/"; only one trailing slash is removed, so
		// "base//" becomes "base/".
		trackUrl = trackUrl.trim();
		if (trackUrl.endsWith("/")) {
			trackUrl = trackUrl.substring(0, trackUrl.length() - 1);
		}

		Config.appID = appID;
		if (Config.appID.length() == 0)
			Config.appID = "com.sybenex.nccr.demo";
		Config.NCCFG_URL_SERVER = trackUrl;
		Config.NCCFG_URL_CRASH_REPORT = trackUrl + "/cr/v1.0/crash/";
		Config.NCCFG_URL_CRASH_REPORT_SYNC = trackUrl + "/cr/v1.0/crash-sync/";
		Config.NCCFG_URL_RUNINFO_REPORT = trackUrl + "/cr/v1.0/run-info/";
		Config.NCCFG_URL_NETMONITOR_REPORT = trackUrl + "/cr/v1.0/net-log/";

		NCCRCollector.MaxLogMessageCount = maxLogCount;
		NCCRLogManager.v("MaxLogMessageCount = " + maxLogCount);

		// getCrashDumpPath()가 applicationContext를 사용하므로 먼저 설정
		applicationContext = appcontext;

		// The folder is <filesDir>/app_info; native dumps, run-info files and trace files all go
		// there.
		dumpPath = getCrashDumpPath();
		NCCRLogManager.v("dumpPath = " + dumpPath);

		String packedModuleFilePath = applicationContext.getApplicationInfo().nativeLibraryDir + "/libnccrid.so";
		NCCRLogManager.v("packedModuleFilePath = " + packedModuleFilePath);
		// The native handler is given the dump folder and the path of libnccrid.so inside the
		// app's native library directory.
		resultBreakpadInitialize = BreakpadManager.Initialize(dumpPath, packedModuleFilePath);
		if (resultBreakpadInitialize == 0) {
			Log.e(NCCRLogManager.tag, "BreakpadManager.Initialize is failed !!!");
			return false;
		}

		boolean isExceptionHandlerInit = NCExceptionHandler.Initialize();
		if (!isExceptionHandlerInit) {
			Log.e(NCCRLogManager.tag, "Initialize failed. - ExceptionHandler");
			return false;
		}

		// Restores extra data persisted by SetExtraData in an earlier run, so it is attached to
		// the run-info and crash files written below.
		NCCrashReporter.LoadExtraData();
		
		// 현재 App Start Time을 ISO8601 형식으로 저장
		NCCRCollector c = new NCCRCollector();
		// This collector carries the app start time into the dump-to-report conversion below.
		c.SetAppStartTime(TimeStampUtil.getISO8601StringForCurrentDate());
		NCCRLogManager.v("Init time = " + TimeStampUtil.getISO8601StringForCurrentDate());

		breadCrumbs = new NCCRBreadCrumbs(Config.NCCFG_BREADCRUMS_MAX);
		networkRequest = new NetworkRequest(Config.NCCFG_NETWORKREQUEST_MAX);
		// Previous breadcrumbs and network requests are loaded before the stored dumps are
		// converted, and the breadcrumbs are cleared afterwards so this run starts with an empty
		// trail.
		NCCrashReporter.LoadNetworkRequests();
		NCCrashReporter.LoadBreadCrumbs();
		StoredReportSender.ChangeDumpFileToReport(dumpPath, c, Config.NCCFG_INTERVAL, true);
		NCCrashReporter.ClearBreadCrumbs();
		
		
		// Writes one run-info file per successful initialization; it is uploaded with the other
		// stored files.
		SaveRunInfo();
		
		if (resultBreakpadInitialize == 1) {
			LeaveBreadCrumb("NC Crash Reporter is initialized with apk packer", BREADCRUMB_TYPE.NCCR_INFO);
		} else if (resultBreakpadInitialize == 2){
			LeaveBreadCrumb("NC Crash Reporter is initialized without apk packer", BREADCRUMB_TYPE.NCCR_INFO);
		} else {
			LeaveBreadCrumb("NC Crash Reporter is initialized", BREADCRUMB_TYPE.NCCR_INFO);
		}
		
		// Set only after every step above has succeeded.
		isInitialized = true;
		
		//서버 속성 정보를 읽어 설정
		// Started after the flag: the reply sends the stored reports, which returns early before it.
		NCCRPropertiesReader.ReadAndSetting(trackUrl,appID);
		
		return true;
	}

	/**
	 * ServerProperties를 파싱하여 변수에 값을 대입하고 net-monitor를 가동시키는 함수
	 * 
	 * @param json
	 *            : 서버에서 받아온 json 빌더
	 */
	public static boolean InitServerProperties(JSONObject json) {
		// Reads the three properties in order; if one key is missing or has the wrong type the
		// catch leaves the keys read before it updated and the later ones at their old values.
		try {
			samplingRate = json.getInt(Config.NCCR_PROPERTIES_SAMPLING);
			isLiveApp = json.getBoolean(Config.NCCR_PROPERTIES_ISLIVE);
			isEnableNetMonitor = json.getBoolean(Config.NCCR_PROPERTIES_NETMONITOR);

			NCCRLogManager.v("[ServerProperties] samplingRate = " + samplingRate);
			NCCRLogManager.v("[ServerProperties] App mode = " + ((isLiveApp) ? "Live" : "Dev"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// temp off
		isEnableNetMonitor = false;

		if (isEnableNetMonitor) {
			NCCRCollector c = new NCCRCollector();
			// Network 사용 가능할 때만 NetMon 콜
			if (c.IsNetworkAvalable()) {
				boolean isNetworkMonitorInit = NCCRNetworkMonitor.Initialize(NCCrashReporter.GetDumpPath());
				if (!isNetworkMonitorInit) {
					Log.e(NCCRLogManager.tag, "Initialize failed. - NCCRNetworkMonitor");
					return false;
				}
			}
		}

		// Uploads the stored files once the properties have been applied, and returns true even
		// when parsing failed.
		SendStoredReportFiles();
		return true;
	}

	/**
	 * Network monitor가 가동중인지 여부 반환하는 함수
	 * 
	 * @return boolean : 가동중일시 true, 아닐시 false
	 */
	public static boolean IsEnableNetMonitor() {
		return isEnableNetMonitor;
	}

	/**
	 * Hashes the path with SHA1 and uses the uppercase hex digest as the key into moduleDic.
	 */
	public static String GetModuleNameHash(String path) {
		String hash = null;
		try {
			hash = SHA1(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return moduleDic.get(hash);
	}


	/**
	 * Looks up the guard interface through reflection and asks it for a value with requestData;
	 * the textual result is parsed as a long.
	 */
	public static long FindVMType() {
		try {
			Class<?> libClass = Class.forName("com.sybenex.ncgm.INCGuard");
			Class<?> initiatorClass = Class.forName("com.sybenex.ncgm.InitiatorEx");
			Method method = initiatorClass.getMethod("getNCGuardInterface");
			Object obj = method.invoke(null);

			if (obj == null) {
				NCCRLogManager.v("Cannot find VM mode. NCGuard is not loaded.");
				// Fixed result for a null interface object; a different fixed result below covers
				// the reflection failures.
				return 10001L;
			}

			method = libClass.getMethod("requestData", int.class);
			obj = method.invoke(obj, 65538); // VM 모드 요청 코드

			NCCRLogManager.v("VM mode is " + obj.toString());
			return Long.parseLong(obj.toString());

		} catch (ClassNotFoundException e) {
			Log.w(NCCRLogManager.tag, "Warnning : Cannot find VM types. ClassNotFoundException");
		} catch (IllegalAccessException e) {
			Log.w(NCCRLogManager.tag, "Warnning : Cannot find VM types. IllegalAccessException");
		} catch (NoSuchMethodException e) {
			Log.w(NCCRLogManager.tag, "Warnning : Cannot find VM types. NoSuchMethodException");
		} catch (InvocationTargetException e) {
			Log.w(NCCRLogManager.tag, "Warnning : Cannot find VM types. InvocationTargetException");
		}

		return 10002L;
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first, so a 20-byte SHA-1 digest
	 * becomes 40 characters; for example, the byte 0xAF gives "af".
	 */
	private static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// Masking after the unsigned shift keeps only the high nibble even for negative bytes:
			// -81 (0xAF) yields 0xA.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			// Runs exactly twice per byte: first with the high nibble, then with the low nibble
			// set at the end of the first pass.
			do {
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		// Encodes as ISO-8859-1, so each char up to U+00FF maps to one byte before hashing.
		byte[] bytes = text.getBytes("iso-8859-1");
		md.update(bytes, 0, bytes.length);
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash).toUpperCase();
	}

	// 중복되지 않는 파일명 생성해주는 함수
	public static String GetFileNameFromRandomUUDID(String extension) {
		String result;
		UUID uid = UUID.randomUUID();
		result = uid.toString() + "." + extension;
		return result;
	}

	/**
	 * Crash report 기능을 중지하는 함수
	 */
	public static void StopCrashReport() {
		NCCRLogManager.v("StopCrashReport");
	}

	protected static void SaveRunInfo() {
		// The ".runrp" extension marks a run-info file, as opposed to the ".tracerp" exception
		// files below.
		String fileRunInfo = dumpPath + "/" + NCCrashReporter.GetFileNameFromRandomUUDID("runrp");
		NCCRLogManager.v("SaveRunInfo : " + fileRunInfo);

		NCCRCollector c = new NCCRCollector();
		c.SetExtraData(extraData);
		c.CollectRunInfoToFile(fileRunInfo);

		final File f1 = new File(fileRunInfo);
		// The existence check only adds a log line; a missing file is not reported to the caller.
		if (f1.exists()) {
			NCCRLogManager.v("SaveRunInfo Success : " + fileRunInfo);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// 이하 예외처리 부분. Handled 및 UnHandled 예외 처리.
	///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * 예외처리한 Exception 넣으면 그거 spool폴더에 저장 후 sender가 있으면 가동해서 정보 보냄
	 * 
	 * @param e
	 *            : 예외
	 */
	public static void HandledException(Exception e) {
		// Before initialization, exceptions are dropped silently.
		if (!isInitialized)
			return;

		// Renders the full stack trace to text so that it takes the same path as
		// HandledExceptionString.
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);

		HandledExceptionString(writer.toString());
	}

	public void HandledExceptionLog(String stackMsg) {
		if (!isInitialized)
			return;

		HandledExceptionString(stackMsg);
	}

	public static void HandledExceptionString(String stackMsg) {
		if (!isInitialized)
			return;

		// The upload is requested even when SaveExceptionInfo skipped writing because of
		// throttling, so earlier stored files still go out.
		instance.SaveExceptionInfo(stackMsg, true);

		SendStoredReportFiles();
	}

	// 크래시가 발생할 것 같을 때 넣어주면 됨..(외부 라이브러리..?)
	public void UnHandledExceptionLog(Exception e) {
		if (!isInitialized)
			return;
		
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		UnHandledExceptionString(writer.toString());
	}

	// 크래시가 발생할 것 같을 때 넣어주면 됨..(외부 라이브러리..?)
	public static void UnHandledExceptionString(String stackMsg) {
		if (!isInitialized)
			return;
		
		// Same flow as the handled case, but the report and breadcrumb are marked as unhandled.
		instance.SaveExceptionInfo(stackMsg, false);
		SendStoredReportFiles();
	}

	/**
	 * 예외처리를 nccr spool 폴더에 파일로 만드는 함수 (Handleed 및 UnHandled)
	 * 
	 * @param msg
	 *            : 콜 스택장보
	 * @param isHandledCall
	 *            : true 변경시 handledException log 남기도록 함
	 */
	public void SaveExceptionInfo(String msg, boolean isHandledCall) {
		NCCRLogManager.v("SaveExceptionInfo is handled exception = " + isHandledCall);
		long currentTime = System.currentTimeMillis();

		//마지막 오류 발생후 3분 안에 다시 오류 발생시, 저장 패스트
		if (lastSaveExceptionFileTime != 0 && currentTime - lastSaveExceptionFileTime < Config.NCCFG_EXCEPTION_INTERVAL) {
			NCCRLogManager.v("Skip saveExceptionInfo file : too many exception occurred");
			return;
		}
		
		// Stamped before the file is written, so the throttling window starts even if writing the
		// file then fails.
		lastSaveExceptionFileTime = currentTime;

		if (isHandledCall==true) {
			LeaveBreadCrumb(msg, BREADCRUMB_TYPE.HANDLED_EXCEPTION, null);
		} else {
			LeaveBreadCrumb(msg, BREADCRUMB_TYPE.UN_HANDLED_EXCEPTION, null);
		}

		CRASHDATA_TYPE dataType = CRASHDATA_TYPE.STACKTRACE;
		int samplingRate = NCCrashReporter.GetSamplingRate();

		// Sampling: r is uniform in 1..100 and the full payload is dropped when r exceeds the
		// rate; with a rate of 30, a draw of 45 gives SAMPLED and 12 keeps the stack, so about 30
		// in 100 reports keep it.
		if (samplingRate != 100) {
			int r = new Random().nextInt(100) + 1;
			if (r > samplingRate) {
				dataType = CRASHDATA_TYPE.SAMPLED;
			}
		}

		NCCRCollector c = new NCCRCollector();

		// A sampled report still produces a file, but it carries only the SAMPLED type and extra
		// data, with no stack, breadcrumbs or network requests.
		if (dataType != CRASHDATA_TYPE.SAMPLED) {
			c.SetStackData(msg);
			c.SetBreadCrumbs(breadCrumbs.GetBreadCrumbs(isHandledCall));
			c.SetNetworkRequests(NCCrashReporter.GetNetworkRequest());
			c.SetHandledException(isHandledCall);
		}

		// The ".tracerp" file goes into the same folder that SendStoredReportFiles uploads.
		String fileErrorEx = dumpPath + "/" + NCCrashReporter.GetFileNameFromRandomUUDID("tracerp");
		NCCRLogManager.v("SaveExceptionInfo : " + fileErrorEx);

		c.SetExtraData(extraData);
		c.CollectCrashInfoToFile(dataType, fileErrorEx);

		final File f1 = new File(fileErrorEx);
		if (f1.exists()) {
			NCCRLogManager.v("SaveExceptionInfo Success : " + fileErrorEx);
		}
	}

	/**
	 * OutOfMemory 예외를 nccr spool 폴더에 파일로 만드는 함수
	 * 
	 * @param msg
	 *            : 콜 스택장보
	 * @param logcatFileName
	 *            : logcat 파일명
	 */
	public void SaveExceptionOutOfMemory(String msg, String logcatFileName) {
		// Unlike SaveExceptionInfo, this path is neither throttled nor sampled, and it attaches no
		// breadcrumbs, network requests or extra data.
		if (!isInitialized)
			return;

		NCCRLogManager.v("SaveExceptionOouOfMemory");
		LeaveBreadCrumb(msg, BREADCRUMB_TYPE.UN_HANDLED_EXCEPTION, null);

		CRASHDATA_TYPE dataType = CRASHDATA_TYPE.OUTOFMEMORY;

		NCCRCollector c = new NCCRCollector();

		c.SetStackData(msg);
		c.SetHandledException(false);
		// The logcat file name is passed to the collector together with the stack.
		c.SetLogcatFileName(logcatFileName);

		String fileErrorEx = dumpPath + "/" + NCCrashReporter.GetFileNameFromRandomUUDID("tracerp");
		NCCRLogManager.v("SaveExceptionInfo : " + fileErrorEx);

		c.CollectOutOfMemoryCrashInfoToFile(dataType, fileErrorEx);

		final File f1 = new File(fileErrorEx);
		if (f1.exists()) {
			NCCRLogManager.v("SaveExceptionInfo Success : " + fileErrorEx);
		}
	}

	/**
	 * nccr spool 폴더에 저장히뎐 로그 파일들을 서버에 보내는 함수
	 */
	public static void SendStoredReportFiles() {
		if (!isInitialized)
			return;

		NCCRCollector c = new NCCRCollector();
		// Without a network the files stay in the folder and are uploaded by a later call.
		if (!c.IsNetworkAvalable()) {
			NCCRLogManager.v("SendStoredReportFiles failed : no network connection ");
			return;
		}
		// Uploads the whole report folder, which holds run-info files as well as exception files.
		StoredReportSender.SendFolder(dumpPath, c, Config.NCCFG_INTERVAL, true);
	}

	/**
	 * 내부 스토리지 내 저장경로를 만드는 함수.
	 * 
	 * @return String : 내부 스토리지에 nccr 폴더 경로 명
	 */
	private static String getCrashDumpPath() {
		// Uses app-internal storage, so no storage permission is needed for the folder.
		dirSaveFileDir = applicationContext.getFilesDir();
		NCCRLogManager.v("inner storage path = " + dirSaveFileDir.getAbsolutePath());
		if (dirSaveFileDir == null || (!dirSaveFileDir.exists() && !dirSaveFileDir.mkdirs())) {
			NCCRLogManager.e("Development mode active, but sdcard is not available."
					+ "  Make sure you have added\n" + "<uses-permission "
					+ "android:name='android.permission.WRITE_EXTERNAL_STORAGE' />\n" + "to your AndroidManifest.xml file.");
			dirSaveFileDir = applicationContext.getFilesDir();
		}

		// The app_info subfolder is created once; the result of mkdir is not checked.
		File mDir = new File(dirSaveFileDir, "app_info");
		if (!mDir.exists()) {
			mDir.mkdir();
			NCCRLogManager.v("create folder path = " + mDir.getAbsolutePath());
		}

		return mDir.toString();
	}

	///////////////////////////////////////////////////////////////
	///////////////////// Handle bread crums /////////////////////
	///////////////////////////////////////////////////////////////

	public void LeaveBreadCrumbs(String msg) {
		LeaveBreadCrumb(msg);
	}

	/**
	 * Before initialization this only logs, so breadcrumbs left that early are lost.
	 */
	public static void LeaveBreadCrumb(String msg) {
		if (breadCrumbs == null) {
			NCCRLogManager.e("breadCrumbs is null !!!");
			return;
		}
		breadCrumbs.LeaveBreadCrumb(msg);
	}

	public static void LeaveBreadCrumb(String msg, BREADCRUMB_TYPE type) {
		if (breadCrumbs == null) {
			NCCRLogManager.e("breadCrumbs is null !!!");
			return;
		}
		breadCrumbs.LeaveBreadCrumb(msg, type);
	}

	public static void LeaveBreadCrumb(String msg, BREADCRUMB_TYPE type, String extraProp) {
		if (breadCrumbs == null) {
			NCCRLogManager.e("breadCrumbs is null !!!");
			return;
		}
		breadCrumbs.LeaveBreadCrumb(msg, type, extraProp);
	}

	// *** 주의 ***
	// LeaveBreadCrumb 계열 함수 실행 안해도..
	// FIFO Queue 형식으로 200개 로그는 남겨짐
	// 남는 용량... 좀 생각해서 줄를라면.. 요쪽을 손대야 될듯..
	public static void ClearBreadCrumbs() {
		if (breadCrumbs == null) {
			NCCRLogManager.e("breadCrumbs is null !!!");
			return;
		}
		breadCrumbs.ClearBreadCrumbs();
	}

	/**
	 * Returns null before initialization; callers must handle that.
	 */
	public static Queue<Object> GetBreadCrumbs(Boolean isHandledCall) {
		if (breadCrumbs == null) {
			NCCRLogManager.e("breadCrumbs is null !!!");
			return null;
		}
		return breadCrumbs.GetBreadCrumbs(isHandledCall);
	}

	public static void SaveBreadCrumbs() {
		if (breadCrumbs == null) {
			NCCRLogManager.e("breadCrumbs is null !!!");
			return;
		}
		breadCrumbs.SaveBreadCrumbs();
	}

	public static void LoadBreadCrumbs() {
		if (breadCrumbs == null) {
			NCCRLogManager.e("breadCrumbs is null !!!");
			return;
		}
		breadCrumbs.LoadBreadCrumbs();
	}

	///////////////////////////////////////////////////////////////
	// handle Network Requests
	///////////////////////////////////////////////////////////////
	public static void AddNetworkRequest(NCCRSocketStatistics stats) {
		if (networkRequest == null) {
			NCCRLogManager.e("networkRequest is null !!!");
			return;
		}
		networkRequest.AddNetworkRequest(stats);
	}

	public static void LoadNetworkRequests() {
		if (networkRequest == null) {
			NCCRLogManager.e("networkRequest is null !!!");
			return;
		}
		networkRequest.LoadNetworkRequests();
	}

	public static Queue<Object> GetNetworkRequest() {
		if (networkRequest == null) {
			NCCRLogManager.e("networkRequest is null !!!");
			return null;
		}
		
		// The oldest breadcrumb, at the head of the queue, marks the time window used to filter
		// the network requests.
		Queue<Object> currentBreadCrumbs = breadCrumbs.GetBreadCrumbs(false);

		String firstTime = "";
		if (currentBreadCrumbs != null){
			Object o = currentBreadCrumbs.peek();
			// With no breadcrumbs, the unfiltered request list is returned.
			if (o==null){
				return networkRequest.GetNetworkRequest();
			}
			try {
				JSONObject obj = new JSONObject(o.toString());
				NCCRLogManager.v("Front breadCrumb : " + obj);
				// Each breadcrumb is expected to be JSON with a "time" field; if parsing fails,
				// firstTime stays "" and is still passed to the filter.
				firstTime = obj.getString("time");
				NCCRLogManager.v("Front breadCrumb firstTime: " + firstTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return networkRequest.GetNetworkRequest(firstTime);
		}

		return networkRequest.GetNetworkRequest();
	}

	public static void ClearNetworkRequests() {
		if (networkRequest == null) {
			NCCRLogManager.e("networkRequest is null !!!");
			return;
		}
		networkRequest.ClearNetworkRequests();
	}

	///////////////////////////////////////////////////////////////
	/////////////// Working for Extra Json Data ////////////////////
	///////////////////////////////////////////////////////////////

	public boolean SetAppExtraData(String jsonExtraData){
		return SetExtraData(jsonExtraData);
	}

	/**
	 * Accepts only text that parses as a JSON object; on failure the in-memory value is cleared,
	 * the stored preference is left as it was, and false is returned.
	 */
	public static boolean SetExtraData(String jsonExtraData){
		try {
			new JSONObject(jsonExtraData);
        } catch (JSONException e) {
        	extraData = null;
        	Log.e(NCCRLogManager.tag,"NCCrashReporter SetExtraData function parameter is not in JSON format");
        	return false;
        }
    	
    	// The new value is set in memory before it is persisted, so a failed write below returns
    	// false while the value is still used for later reports.
    	extraData = jsonExtraData;

		Context cc = NCCrashReporter.GetApplicationContext();

		try {
			SharedPreferences nccrPref = cc.getSharedPreferences("nccr", Activity.MODE_PRIVATE);
			// Persisted under "extraData" in the "nccr" preferences, where LoadExtraData reads it
			// back at the next initialization.
			nccrPref.edit().putString("extraData", extraData).apply();
			nccrPref.edit().commit();
		} catch (Exception e) {
			NCCRLogManager.e("SaveBreadCrumbs : 처리하지 않은 예외가 발생하였습니다");
			return false;
		}
    	
    	return true;
	}
	
	//현재 사용자 정의 extra data 받아오는 함수.
	public static String GetExtraData(){
		return extraData;
	}
	
	public static boolean LoadExtraData() {
		// Requires applicationContext, which InitCrashReporter sets just before calling this.
		SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("nccr", 0);
		if (sharedPreferences == null)
			return false;
		
		// With nothing stored this sets extraData to null, replacing any value already held in
		// memory.
		extraData = sharedPreferences.getString("extraData", null);
		
		if (extraData == null)
			return false;
		
		return true;
	}

	/**
	 * Application context 반환하는 함수
	 * 
	 * @return Context : Application context
	 */
	public static Context GetApplicationContext() {
		return applicationContext;
	}

	///////////////////////////////////////////////////////////////
	///////// Working for test method/////////////
	///////////////////////////////////////////////////////////////

	public void TestCrash(){
		NCCrashReporter.Crash();
	}
	

	/**
	 * Test hook: passes straight through to BreakpadManager.Crash.
	 */
	public static void Crash() {
		BreakpadManager.Crash();
	}
}
