/*
 * Holds the crash reporter's shared settings: work-folder and file extensions, preference keys,
 * timing and count limits, and server endpoint URLs. The URLs are built by joining a base server
 * address with versioned path segments. Two enums map stored numeric codes back to execution-mode
 * and VM-type values by a linear lookup.
 */
package com.sybenex.crashreport;

public final class Config {

    public static String appID = "";


    // Work folder, file extensions and preference keys
    public static final String NCCFG_WORKFOLDER_NAME  = "app_info";
    public static final String NCCFG_RUNINFO_EXT      = "runrp";
    public static final String NCCFG_CRASHDUMPINFO_EXT = "dumprp";
    public static final String NCCFG_STACKTRACEINFO_EXT = "tracerp";
    /**
     * Unlike the runrp, dumprp, tracerp and gz extensions, these three carry their own leading
     * dot.
     */
    public static final String NCCFG_SERVERLOG_EXT    = ".serverlog";
    public static final String NCCFG_LOGCAT_EXT       = ".logcat";
    public static final String NCCFG_NET_MONITOR_FILE_EXT =".netrp";
    /**
     * Joined at compile time into NetMonitor.netrp.
     */
    public static final String NCCFG_NET_MONITOR_FILE = "NetMonitor" + NCCFG_NET_MONITOR_FILE_EXT;
    public static final String NCCFG_GZIP_EXT         = "gz";
    public static final String NCCFG_SHARED_PREFERENCES = "nccrPref";
    public static final String NCCFG_DEVICE_ID_KEY    = "nccrPref_key_did";
    public static final String NCCFG_DEVICE_VM_TYPE   = "nccrPref_key_vmtype";

    public static final long NCCFG_VMTYPE_TIMELIMIT   = 5000;
    public static final long NCCFG_VMTYPE_INTERVAL   = 500;
    public static final long NCCFG_VMTYPE_INCINTERVALRATE   = 2;

    public static final int NCCFG_CONNECT_TIMEOUT     = 500;
    public static final int NCCFG_EXCEPTION_INTERVAL  = 180000;   // 180초
    public static final int NCCFG_LOGCAT_LIMIT        = 2000;     // logcat 로깅 개수 제한
    public static final int NCCFG_INTERVAL            = 500;
    public static final int NCCFG_SENED_NETWORKMONITOR_INTERVAL = 240000; // 240초 간격으로 전송한다.
    public static final int NCCFG_NETWORKMONITOR_MAX = 200;       // NetworkMonitor RP Max Count
    public static final int NCCFG_NETWORKREQUEST_MAX  = 5;        // 한번에 전송하는 NetworkMonitor RP Count
    public static final int NCCFG_ANR_TIMEOUT         = 5000;     // ANR 타임아웃

    // BreadCrumb
    public static final int NCCFG_BREADCRUMB_STRING_MAX = 240;
    public static final int NCCFG_BREADCRUMS_MAX = 200;

    public static final String NCCFG_DEFAULT_URL = "NCCR Server Url";
    public static final String NCCFG_DEFAULT_APP_ID = "NCCR AppId";

    public static final String NCCFG_APP_ID   = "YOUR_APP_ID";

    public static final String NCCFG_SESRVER_VER = "/cr/v1.0/";
    /**
     * Not final, but the report URLs below are concatenated once during class initialization.
     * Reassigning this later leaves them pointing at the old base.
     */
    public static String NCCFG_URL_SERVER = "https://nccr-api.example";
    public static final String NCCFG_URL_CRASH_PATH = NCCFG_SESRVER_VER + "crash/";
    public static final String NCCFG_URL_CRASH_SYNC_PATH = NCCFG_SESRVER_VER + "crash-sync/";
    public static final String NCCFG_URL_SAMPLINGE_RATE = NCCFG_SESRVER_VER + "sampling-rate/";
    public static final String NCCFG_URL_APPMODE = NCCFG_SESRVER_VER + "app-stage/";
    public static final String NCCFG_URL_RUNINFO_PATH = NCCFG_SESRVER_VER + "run-info/";
    public static final String NCCFG_URL_NETMONITOR_PATH = NCCFG_SESRVER_VER + "net-log/";

    // Server Url Define
    public static String NCCFG_URL_CRASH_REPORT = NCCFG_URL_SERVER + NCCFG_URL_CRASH_PATH ;
    /**
     * Each report URL is the server base, then /cr/v1.0/, then the endpoint segment. For example,
     * this one is the base followed by /cr/v1.0/crash-sync/.
     */
    public static String NCCFG_URL_CRASH_REPORT_SYNC = NCCFG_URL_SERVER + NCCFG_URL_CRASH_SYNC_PATH;
    public static String NCCFG_URL_RUNINFO_REPORT = NCCFG_URL_SERVER + NCCFG_URL_RUNINFO_PATH;
    public static String NCCFG_URL_NETMONITOR_REPORT = NCCFG_URL_SERVER + NCCFG_URL_NETMONITOR_PATH;

    public static String NCCR_PROPERTIES_ISLIVE = "isLive";
    public static String NCCR_PROPERTIES_NETMONITOR = "enableNetLog";
    public static String NCCR_PROPERTIES_ISSKIPBADEMULATORS = "skipBadEmulators";
    public static String NCCR_PROPERTIES_SAMPLING = "samplingRate";


    /**
     * Codes 0, 1 and 2 stand for ERROR, TRUE and FALSE. Convert checks every constant and returns
     * null for any other code; for example, Convert(3) gives null, so callers must check the
     * result.
     */
    public enum EXCUTE_VM_MODE
    {
        ERROR(0),
        TRUE(1),
        FALSE(2);

        private final long value;
        EXCUTE_VM_MODE(long value) {
            this.value = value;
        }
        public long getValue() {
            return value;
        }
        public static EXCUTE_VM_MODE Convert(long exeVMMode) {
            for(EXCUTE_VM_MODE elem : values()) {
                if(elem.getValue() == exeVMMode)
                    return elem;
            }
            return null;
        }

    }
    /**
     * Codes are sparse: 0 and 1 first, then 10 through 20 for the listed kinds, and 10000 for
     * NotYetAdded.
     */
    public enum VM_TYPE
    {
        Unknown(0),
        RealDevice(1),
        NoxAppPlayer(10),
        MOMO(11),
        MEMU(12),
        Bluestack(13),
        Remix(14),
        AndroVM(15),
        Windroye(16),
        Genymotion(17),
        TTVM(18),
        VMWare(19),
        VBox(20),
        NotYetAdded(10000);

        private final long value;
        VM_TYPE(long value) {
            this.value = value;
        }
        public long getValue() {
            return value;
        }
        /**
         * Codes that fall in the gaps, such as 2 or 9999, match no constant and yield null.
         */
        public static VM_TYPE Convert(long vmType) {
            for(VM_TYPE elem : values()) {
                if(elem.getValue() == vmType)
                    return elem;
            }
            return null;
        }

    }
}
