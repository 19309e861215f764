/*
 * Static device helpers: each public call tags a MetaData with its API name and domain, runs a
 * Validate over it, and then does its work. A failed check has already been answered through the
 * wrapped callback, so the method just returns. getAdvertisingId reads the id on a new thread and
 * posts the answer to the main looper. getDeviceResource registers an internal callback under
 * GET_DEVICE_RESOURCE before it starts DeviceResourceFragment, which answers through that
 * registration. The time-zone and emulator checks answer synchronously, and the result of their
 * Validate is discarded.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.DeviceResourceFragment;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static device utilities.
 */
public class NcUtil {
    /**
     * Also the API class name written into every call's MetaData.
     */
    private static final String TAG = "NcUtil";

    private NcUtil() {
    }

    /**
     * Answers {advertising_id, is_limit_ad_tracking_enabled}; the id is read off the main thread, the
     * answer comes on it.
     */
    public static void getAdvertisingId(Activity activity, NcCallback cb, MetaData metaData) {
        // The wrapped callback c is the only one answered from here on, so the API log of the call
        // ends with its answer.
        final MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAdvertisingId", NcDomain.NcUtil_GetAdvertisingId);
        final NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // The background thread keeps only the application context, not the activity.
        final Context context = activity.getApplicationContext();
        // The handler is bound to the main looper, so the answer reaches the callback on the main
        // thread whichever thread made the call.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                NcResult result;
                try {
                    // This is a blocking Play services call, which must not run on the main
                    // thread.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    NcJSONObject data = new NcJSONObject();
                    data.put("advertising_id", info.getId());
                    data.put("is_limit_ad_tracking_enabled", info.isLimitAdTrackingEnabled());
                    result = NcResultBuilder.buildSuccess(data);
                } catch (Exception e) {
                    LogUtils.e(TAG, "getAdvertisingId", e);
                    result = NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNKNOWN, e.toString());
                }
                // A final copy is needed so the posted Runnable can capture the result.
                final NcResult answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        c.onCompleted(answer);
                    }
                });
            }
        }).start();
    }

    public static String getTimeZoneOffset() {
        return getTimeZoneOffset(null);
    }

    /**
     * The device's offset from UTC now, as "+09:00".
     */
    public static String getTimeZoneOffset(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getTimeZoneOffset", NcDomain.NcUtil_GetTimeZoneOffset);
        // The outcome of the check is ignored, so the offset is returned in every case.
        new Validate(md, false).isValid();
        return getTimeZoneOffsetInternal();
    }

    static String getTimeZoneOffsetInternal() {
        // The offset applies to the current instant, so daylight saving counts, and integer
        // division truncates toward zero. For example, -12600000 ms gives -210 minutes, and abs
        // 210 gives 3 hours and 30 minutes, so "-03:30"; 32400000 ms gives "+09:00".
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        int minutes = Math.abs(offsetMinutes);
        // Locale.US keeps the digits ASCII whatever the device's locale is.
        return String.format(Locale.US, "%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    /**
     * True when the build's marks are those of an emulator image.
     */
    public static boolean checkAndroidEmulator() {
        MetaData md = MetaData.get().setApiInfo(TAG, "checkAndroidEmulator", NcDomain.NcUtil_CheckAndroidEmulator);
        new Validate(md, false).isValid();
        // Any single mark is enough, except that the brand and the device must both start with
        // "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Opens the system's settings screen of this app.
     */
    public static void openAppSettings(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "openAppSettings", NcDomain.NcUtil_OpenAppSettings);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // A package: URI naming this app's own package selects its details screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        try {
            // startActivity can throw, for example when no activity handles the intent. The error
            // is answered, and the return keeps the success answer from following it.
            activity.startActivity(intent);
        } catch (Exception e) {
            LogUtils.e(TAG, "openAppSettings", e);
            c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNKNOWN, e.toString()));
            return;
        }
        // Success means only that the screen was started.
        c.onCompleted(NcResultBuilder.buildSuccess());
    }

    /**
     * A picture from the camera (type 1000) or the gallery (1001), answered Base64-encoded under
     * "resource". Options: "image_size", the size its shorter side is scaled down toward, and
     * "image_format", "png" (the default) or else JPEG.
     */
    public static void getDeviceResource(Activity activity, int type, Map<String, Object> options, NcCallback cb, MetaData metaData) {
        final MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getDeviceResource", NcDomain.NcUtil_GetDevicelResource);
        final NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        // Adds type and options to the call's log line.
        validate.setLog("type=%s, options=%s", type, options);
        if (!validate.isValid()) {
            return;
        }

        // Registered before the activity starts, so the fragment's answer finds this callback.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                // params is (true, Base64 resource) on success, or (false, error code[, message])
                // otherwise.
                if ((Boolean) params[0]) {
                    NcJSONObject data = new NcJSONObject();
                    data.put("resource", params[1]);
                    c.onCompleted(NcResultBuilder.buildSuccess(data));
                } else {
                    // The length check lets the message be left out.
                    c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), (Integer) params[1], params.length > 2 ? (String) params[2] : null));
                }
                return null;
            }
        });
        Bundle data = new Bundle();
        data.putInt(DeviceResourceFragment.TYPE, type);
        // Only a Number is taken, truncated by intValue; for example, 512.7 gives 512. Any other
        // type is ignored.
        if (options != null && options.get(DeviceResourceFragment.IMAGE_SIZE) instanceof Number) {
            data.putInt(DeviceResourceFragment.IMAGE_SIZE, ((Number) options.get(DeviceResourceFragment.IMAGE_SIZE)).intValue());
        }
        if (options != null && options.get(DeviceResourceFragment.IMAGE_FORMAT) != null) {
            // Any non-null value is passed as its String form.
            data.putString(DeviceResourceFragment.IMAGE_FORMAT, String.valueOf(options.get(DeviceResourceFragment.IMAGE_FORMAT)));
        }
        Utils.startNcActivity(activity, DeviceResourceFragment.class, data);
    }
}
