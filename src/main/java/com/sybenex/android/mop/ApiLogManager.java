/*
 * Builds JSON log records for API calls and events and passes each one to ConsoleManager.send.
 * getRequestBody joins a head from getHead (section, tid, sid, time, device and application
 * details) and a body from getBody (type, plus data with category, domain, group, name,
 * parameters, response and success). A native call is logged by start, which takes a fresh
 * sequence id from MetaData and stores it, and then by an end overload, which reuses that stored
 * id so the request and response share a sid. npLogStart and npLogEnd take the sid from the
 * caller. For two domains, long string values are shortened before logging.
 */
package com.sybenex.android.mop;

import android.os.Build;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiLogManager {

    private final static String TAG = "Dashboard";

    private static ApiLogManager mInstance;

    /**
     * The instance is created under a class lock on first use, and later calls return that same
     * object.
     */
    public static ApiLogManager get() {
        if (mInstance == null) {
            synchronized (ApiLogManager.class) {
                if (mInstance == null) {
                    mInstance = new ApiLogManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Logging is on when MetaData enables it; otherwise the ConsoleManager status decides, but
     * only once an application context exists.
     */
    public boolean isActive(MetaData metaData) {
        if (metaData == null) {
            return false;
        }

        // API log active case is two.
        // First case is logIsActivated option is true.
        // Second case is active flag on ConsoleManager is true.

        if (metaData.isLogIsActivated()) {
            return true;
        }

        if (NcMobileSdk.getApplicationContext() == null) {
            return false;
        }

        return ConsoleManager.get().getActivationStatus();
    }

    private void send(JSONObject body) {
        ConsoleManager.get().send(body);
    }

    public void start(JSONObject parameters, MetaData metaData) {
        if (metaData == null) {
            return;
        }

        // The sid is stored on metaData so that a later end call tags its response with the same
        // number.
        int sid = metaData.nextLogSequenceId();

        metaData.setNativeCallLogSid(sid);
        send(getRequestBody(SECTION.NATIVE, CATEGORY.REQUEST, TYPE.API_LOG, sid, metaData, null, null, Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), parameters)), null, null));
    }

    public void event(MetaData metaData, String[] keyList, Object... valueList) {
        if (metaData == null) {
            return;
        }

        JSONObject jsonParameters = new JSONObject();
        if (keyList != null && valueList != null) {
            try {
                // Keys and values are paired by index, and a null value leaves its key out of the
                // parameters.
                for (int i = 0 ; i < keyList.length ; i++) {
                    String key = keyList[i];
                    Object value = valueList[i];

                    if (value != null) {
                        jsonParameters.put(key, value.toString());
                    }
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "event JSONException", e);
            }
        }

        // Event logs always use sid 1 instead of drawing a new sequence id.
        send(getRequestBody(SECTION.NATIVE, CATEGORY.REQUEST, TYPE.EVENT_LOG, 1, metaData, null, null, Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), jsonParameters)), null, null));
    }

    void end(MetaData metaData) {
        // The one- and two-argument end overloads send only when isActive is true.
        if (isActive(metaData) == false) {
            return;
        }

        if (metaData == null) {
            return;
        }

        // No response payload is attached, and success is reported as true.
        send(getRequestBody(SECTION.NATIVE, CATEGORY.RESPONSE, TYPE.API_LOG, metaData.getNativeCallLogSid(), metaData, null, null, null, null, true));
    }

    void end(Object response, MetaData metaData) {
        if (isActive(metaData) == false) {
            return;
        }

        if (metaData == null) {
            return;
        }

        // The response object is escaped as given, without the getFinedContent shortening that the
        // JSON overload applies.
        send(getRequestBody(SECTION.NATIVE, CATEGORY.RESPONSE, TYPE.API_LOG, metaData.getNativeCallLogSid(), metaData, null, null, null, Utils.getJsonEscapedString(response), true));
    }

    void end(boolean success, JSONObject response, MetaData metaData) {
        if (metaData == null) {
            return;
        }
        // success comes from the caller, and the response is shortened by domain before escaping.
        send(getRequestBody(SECTION.NATIVE, CATEGORY.RESPONSE, TYPE.API_LOG, metaData.getNativeCallLogSid(), metaData, null, null, null, Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), response)), success));
    }

    public void npLogStart(int sid, String group, String name, JSONObject parameters, MetaData metaData) {
        if (metaData == null) {
            return;
        }
        // The caller's group and name replace the metadata class and method in getBody unless both
        // are empty.
        send(getRequestBody(SECTION.NP, CATEGORY.REQUEST, TYPE.API_LOG, sid, metaData, group, name, Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), parameters)), null, null));
    }

    public void npLogEnd(int sid, String group, String name, boolean isSucceed, JSONObject response, MetaData metaData) {
        if (metaData == null) {
            return;
        }
        send(getRequestBody(SECTION.NP, CATEGORY.RESPONSE, TYPE.API_LOG, sid, metaData, group, name, null, Utils.getJsonEscapedString(getFinedContent(metaData.getApiDomain(), response)), isSucceed));
    }

    private static JSONObject getRequestBody(SECTION section, CATEGORY category, TYPE type, int sid, MetaData metaData, String group, String name, String request, String response, Boolean success) {

        JSONObject body = new JSONObject();

        try {
            // If a put throws, the partly built body is still returned and sent.
            body.put("head", getHead(section, sid, metaData));
            body.put("body", getBody(category, type, metaData, group, name, request, response, success));
        } catch (JSONException e) {
            LogUtils.e(TAG, "getHead JSONException", e);
        }

        return body;
    }

    private static JSONObject getHead(SECTION section, int sid, MetaData metaData) {
        JSONObject head = new JSONObject();
        JSONObject device = new JSONObject();
        JSONObject application = new JSONObject();

        try {
            // The device id is the log UUID from metaData when that is non-empty, and the map
            // device id otherwise.
            if (!TextUtils.isEmpty(metaData.getLogUuid())) {
                device.put("id", metaData.getLogUuid());
            } else {
                device.put("id", MapManager.get().getMapDeviceId());
            }
            device.put("model", Utils.getDeviceModel());
            device.put("runtime_platform", "Android");
            device.put("os", "Android");
            device.put("os_version", Build.VERSION.RELEASE);
            device.put("country_code", NcMobileSdk.getCountryCodeInternal());
            device.put("timezone_offset", NcUtil.getTimeZoneOffsetInternal());

            application.put("version", NcMobileSdk.getAppVersionInternal());
            application.put("sdk", "Android");
            application.put("sdk_version", NcMobileSdk.getSdkVersionInternal());

            head.put("section", section.get());
            head.put("tid", metaData.getLogTid());
            head.put("sid", sid);
            head.put("time", System.currentTimeMillis());
            head.put("device", device);
            head.put("application", application);

        } catch (JSONException e) {
            LogUtils.e(TAG, "getHead JSONException", e);
        }

        return head;
    }

    private static JSONObject getBody(CATEGORY category, TYPE type, MetaData metaData, String group, String name, String request, String response, Boolean success) {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            data.put("category", category.get());
            // The domain is written as a string and only when it is positive.
            if (metaData.getApiDomain() > 0) {
                data.put("domain", String.valueOf(metaData.getApiDomain()));
            }

            // The metadata API class and method are used only when group and name are both empty;
            // if either is given, the caller's pair is used as is.
            if (TextUtils.isEmpty(group) && TextUtils.isEmpty(name)) {
                data.put("group", metaData.getApiClass());
                data.put("name", metaData.getApiMethod());
            } else {
                data.put("group", group);
                data.put("name", name);
            }

            // JSONObject.put with a null value removes the key, so request records carry no
            // response field and response records carry no parameters field.
            data.put("parameters", request);
            data.put("response", response);
            data.put("success", success);

            body.put("type", type.get());
            body.put("data", data);

        } catch (JSONException e) {
            LogUtils.e(TAG, "getBody JSONException", e);
        }

        return body;
    }

    /**
     * An apiDomain that NcDomain.valueOf cannot map returns the content unchanged, and only the
     * two listed domains are shortened.
     */
    private static JSONObject getFinedContent(int apiDomain, JSONObject content) {

        NcDomain domain = NcDomain.valueOf(apiDomain);
        if (domain == null) {
            return content;
        }

        switch (domain) {
            case NcUser_UploadMyProfileImage:
                return lessenJsonValue(content, new String[]{"image"});

            case NcUtil_GetDevicelResource:
                return lessenJsonValue(content, new String[]{"resource"});
        }


        return content;
    }

    private static JSONObject lessenJsonValue(JSONObject jsonObject, String[] keyList) {
        try {
            // Working on a copy parsed from toString leaves the caller's object untouched.
            JSONObject target = new JSONObject(jsonObject.toString());
            for (String key : keyList) {
                if (target.has(key) && target.get(key) instanceof String) {
                    String value = target.getString(key);
                    // Only String values longer than 10 characters are cut to their first 10 plus
                    // "...", so a 5000-character image string becomes 13 characters; other types
                    // are kept.
                    if (value != null && value.length() > 10) {
                        target.put(key, value.substring(0, 10).concat("..."));
                    }
                }
            }

            return target;
        } catch (JSONException e) {
            LogUtils.e(TAG, "lessenJsonValue JSONException", e);
        }

        // If copying or editing fails, the original object is logged unchanged.
        return jsonObject;
    }

    /**
     * The numeric codes written into head.section.
     */
    enum SECTION {
        NP(100),
        NATIVE(200),
        ENGINE(300);

        final int nativeInt;

        SECTION(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int get() {
            return nativeInt;
        }
    }

    /**
     * The numeric codes written into body.type.
     */
    enum TYPE {
        API_LOG(100),
        EVENT_LOG(200);

        final int nativeInt;

        TYPE(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int get() {
            return nativeInt;
        }
    }

    /**
     * The numeric codes written into data.category.
     */
    enum CATEGORY {
        REQUEST(1),
        RESPONSE(2);

        final int nativeInt;

        CATEGORY(int nativeInt) {
            this.nativeInt = nativeInt;
        }

        public int get() {
            return nativeInt;
        }
    }
}
