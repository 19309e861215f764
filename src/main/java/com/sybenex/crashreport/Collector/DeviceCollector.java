package com.sybenex.crashreport.Collector;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sybenex.crashreport.NCCrashReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's state at the time of asking, read with calls that need no permission. Memory and disk
 * figures are in bytes; the disk is the data partition that holds the app and its reports.
 */
public class DeviceCollector {

    /**
     * One entry per SYSTEM_INFO_TYPE, whatever the crash type. Null before init, which leaves
     * "system" out of the report.
     */
    public JSONObject GetDeviceInfo(NCCRCollector.CRASHDATA_TYPE crashType) {
        if (NCCrashReporter.GetApplicationContext() == null) {
            return null;
        }
        try {
            JSONObject collectdData = new JSONObject();
            for (DefinedField.SYSTEM_INFO_TYPE type : DefinedField.SYSTEM_INFO_TYPE.values()) {
                collectdData.put(type.toString().toLowerCase(Locale.US), GetDeviceInfoString(type));
            }
            return collectdData;
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return null;
    }

    /**
     * "" for a null type, and before init.
     */
    public String GetDeviceInfoString(DefinedField.SYSTEM_INFO_TYPE type) {
        Context context = NCCrashReporter.GetApplicationContext();
        if (type == null || context == null) {
            return "";
        }
        switch (type) {
            case TOTAL_MEMORY:
                return Long.toString(GetMemoryInfo(context).totalMem);
            case FREE_MEMORY:
                return Long.toString(GetMemoryInfo(context).availMem);
            case TOTAL_DISK:
                return Long.toString(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
            case FREE_DISK:
                return Long.toString(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes());
            case NETWORK_TYPE:
                NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                return network == null ? "" : network.getTypeName();
            case CARRIER:
                return TextUtils.join(",", GetCarriers());
            default: // CPU_ABI
                return Build.SUPPORTED_ABIS[0];
        }
    }

    private static ActivityManager.MemoryInfo GetMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        return memory;
    }

    /**
     * The operator of the network the device is registered on; empty without one.
     */
    public List<String> GetCarriers() {
        List<String> carriers = new ArrayList<String>();
        TelephonyManager telephony = (TelephonyManager) NCCrashReporter.GetApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && !TextUtils.isEmpty(telephony.getNetworkOperatorName())) {
            carriers.add(telephony.getNetworkOperatorName());
        }
        return carriers;
    }
}
