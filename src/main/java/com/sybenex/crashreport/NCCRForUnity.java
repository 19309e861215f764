/*
 * Provides static entry points for Unity-side code, each forwarding to NCCrashReporter, and can
 * send log text back into Unity through UnitySendMessage. The two init methods differ only in the
 * Unity component and function names they record. InitNccr clears both names, so LogToUnity does
 * nothing until InitCrashReporter sets them.
 */
package com.sybenex.crashreport;

import android.app.Activity;

import com.sybenex.crashreport.Collector.DefinedField;
import com.sybenex.crashreport.Collector.NCCRCollector;
import com.unity3d.player.UnityPlayer;

public final class NCCRForUnity {
    public static boolean InitNccr(Activity activity, String appId, String trackUrl, int maxLogCount) {
        NCCRLogManager.i("NCCRForUnity::InitCrashReporter is called...");

        unityLogComponent = null;
        unityLogFunc = null;

        return NCCrashReporter.InitCrashReporter(activity, appId, trackUrl, maxLogCount);
    }

    public static boolean InitCrashReporter(Activity activity, String appId, String trackUrl, int maxLogCount, String logComponent, String logFunc) {
        NCCRLogManager.i("NCCRForUnity::InitCrashReporter is called... logComponent / logFunc = " + logComponent + " / " + logFunc);

        unityLogComponent = logComponent;
        unityLogFunc = logFunc;

        return NCCrashReporter.InitCrashReporter(activity, appId, trackUrl, maxLogCount);
    }

    public static void StopCrashReport() {
        NCCRLogManager.i("NCCRForUnity::StopCrashReport is called...");
        NCCrashReporter.StopCrashReport();
    }

    public static void HandledExceptionLog(String exceptionString) {
        NCCRLogManager.i("NCCRForUnity::ReportExceptionString is called...");
        NCCrashReporter.HandledExceptionString(exceptionString);
    }

    public static void LeaveBreadCrumb(String breadCrumbString) {
        NCCRLogManager.i("NCCRForUnity::LeaveBreadCrumb is called...");
        NCCrashReporter.LeaveBreadCrumb(breadCrumbString);
    }

    public static void SendRunInfo() {
        NCCRLogManager.i("NCCRForUnity::SendRunInfo() is called...");
        NCCrashReporter.SaveRunInfo();
    }

    public static void SendCrashInfo() {
        NCCRLogManager.i("NCCRForUnity::SendCrashInfo is called...");
        NCCrashReporter.SendStoredReportFiles();
    }

    public static boolean SetAppExtraData(String extraData) {
        NCCRLogManager.i("NCCRForUnity::SetExtraData is called...");
        return NCCrashReporter.SetExtraData(extraData);
    }

    public static void Crash() {
        NCCRLogManager.i("NCCRForUnity::Crash is called...");
        NCCrashReporter.Crash();
    }

    /**
     * Turns the raw int into a SYSTEM_INFO_TYPE before the lookup. What an unmatched code produces
     * depends on that Convert and on NCCRCollector.
     */
    public static String GetDeviceInfoString (int type){
        return NCCRCollector.GetDeviceInfoString(DefinedField.SYSTEM_INFO_TYPE.Convert(type));
    }

    // for logging
    public static void LogToUnity(String logString) {
        // Both the component and the function name must be non-null and non-empty. Otherwise the
        // log text is dropped without notice, as happens after InitNccr.
        if (unityLogComponent == null || unityLogComponent.length() == 0 || unityLogFunc == null || unityLogFunc.length() == 0) {
            return;
        }

        NCCRLogManager.v("[ LogToUnity ] unityLogComponent / unityLogFunc = " + unityLogComponent + " / " + unityLogFunc);
        UnityPlayer.UnitySendMessage(unityLogComponent, unityLogFunc, logString);
   }

    /**
     * Static target shared by every call. InitCrashReporter sets it, InitNccr clears it, and
     * LogToUnity reads it.
     */
    private static String unityLogComponent;
    private static String unityLogFunc;
}
