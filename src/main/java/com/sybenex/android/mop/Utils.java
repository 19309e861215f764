package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.sybenex.android.mop.apigate.NcJSONObject;

import java.net.URLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * url with the parameters added to its query, each value URL-encoded.
     */
    public static String addParameterToUrl(String url, Map<String, String> params) {
        if (params == null) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * url with the object's keys added to its query; a nested object or array goes as its JSON text.
     */
    public static String addParameterToUrl(String url, JSONObject params) {
        if (params == null) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!params.isNull(key)) {
                builder.appendQueryParameter(key, String.valueOf(params.opt(key)));
            }
        }
        return builder.build().toString();
    }

    /**
     * The Wi-Fi MAC address as the system gives it to apps ("" when there is none to read).
     */
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = context == null ? null : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** A map as a JSON object; none as an empty one. */
    public static NcJSONObject mapToJson(Map<String, Object> map) {
        return map == null ? new NcJSONObject() : new NcJSONObject(map);
    }

    /**
     * A value as JSON text for a log: maps and lists as JSON, null as null, anything else as its text.
     */
    public static String getJsonEscapedString(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Map) {
            return new JSONObject((Map) value).toString();
        } else if (value instanceof List) {
            return new JSONArray((List) value).toString();
        }
        return String.valueOf(value);
    }

    /**
     * Starts NcActivity showing a fragment of that class, with data as its arguments.
     */
    public static void startNcActivity(Activity activity, Class<? extends BaseNcFragment> fragment, Bundle data) {
        Intent intent = new Intent(activity, NcActivity.class);
        intent.putExtra(NcActivity.EXTRA_FRAGMENT_NAME, fragment.getName());
        intent.putExtra(NcActivity.EXTRA_FRAGMENT_DATA, data);
        activity.startActivity(intent);
    }

    /**
     * The file path behind a file or media store Uri; null when there is none.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The MIME type a file name's extension stands for; null when it is not known.
     */
    public static String getMimeType(String fileName) {
        return URLConnection.guessContentTypeFromName(fileName);
    }

    public static boolean isValidEmail(String email) {
        return email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The device's first IPv4 address that isn't the loopback one; null when it has none.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }

    /**
     * The SHA-256 digest of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String toSHA256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
