/*
 * Bridges Java to the native crash-dump library that the static block loads. Initialize passes the
 * dump and module paths to the native InitBreakPad, and Crash triggers a native fault. The
 * remaining methods only log and return fixed values.
 */
package com.sybenex.crashreport;

public class BreakpadManager {
    public static int Initialize(String dumpPath, String packedModulePath) {
        return InitBreakPad(dumpPath, packedModulePath);
    }
    public static native void CrashNullReference();
    public static native int InitBreakPad(String dumpPath, String packedModulePath);

    public static void Crash() {
        NCCRLogManager.v("BreakpadManager Crash()");
        CrashNullReference();
    }

    public static boolean SetDumpFileName(String fileName) {
        NCCRLogManager.v("BreakpadManager::SetDumpFileName : " + fileName);
        return true;
    }

    /**
     * Returns the fixed name test.dmp. SetDumpFileName stores nothing, so a name passed there
     * never changes this result.
     */
    public static String GetDumpFileName() {
        String fileName = "test.dmp";
        NCCRLogManager.v("BreakpadManager::GetDumpFileName : " + fileName);
        return fileName;
    }

    public static int BreakpadDumpCallback() {
        NCCRLogManager.v("BreakpadDumpCallback() is called");

        NCCRLogManager.v("Called BreakpadCallback. VM Type = " + NCCrashReporter.GetVMName());
        return 1;
    }

    public String GetModuleHash(String filePath) {
        String hexHash = NCCrashReporter.GetModuleNameHash(filePath);
        NCCRLogManager.v("ConvertSha1Code " + filePath + " is " + hexHash);
        return hexHash;
    }

    static {
        // Runs on first use of the class, so the native methods are bound before Initialize or
        // Crash reach them. If the library cannot be loaded, the class itself cannot be used.
        System.loadLibrary("nccr");
    }

    private static final String LOG_TAG = "[BreakPad NativeLog] ";
}
