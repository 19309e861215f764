/*
 * Static calls built on ServiceCall. Each call names its API and domain, adds its checks, and
 * sends an ExtraRequest carrying the session, with the call itself as listener. showGoodReviews
 * overrides the response so the server's data becomes a dialog, and its callback is answered only
 * when that dialog closes. report and getReportingState build their parameters and checks through
 * toReport.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.ExtraRequest;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.Map;

/**
 * The good-review prompt, reports of abusive users, the device's geolocation and its identification factors.
 */
public class NcExtra {
    private static final String TAG = "NcExtra";

    private NcExtra() {
    }

    /**
     * Shows the app's good-review prompt over activity; answers {"reviewed": true} when the user chose to
     * rate the app (its store page opens), false when the prompt was put off or closed.
     */
    public static void showGoodReviews(final Activity activity, NcCallback cb, MetaData metaData) {
        // Overridden so the reply's data is not passed on but used as the dialog's policy;
        // mCallback is the callback this ServiceCall holds.
        ServiceCall call = new ServiceCall(TAG, "showGoodReviews", NcDomain.NcExtra_ShowGoodReviews, cb, metaData) {
            @Override
            public void onResponse(HttpResponse response) {
                showGoodReviews(activity, response.getData(), mCallback);
            }
        };
        call.check(new NotNullValidator("activity", activity));
        call.send(ExtraRequest.getGoodReviews(NcPreference.getSession(), call));
    }

    private static void showGoodReviews(final Activity activity, final NcJSONObject policy, final NcCallback c) {
        // A one-element array lets the anonymous listeners share a flag: the rate button sets it
        // and the dismiss listener reads it.
        final boolean[] reviewed = {false};
        NcAlertDialog dialog = NcAlertDialog.build(activity);
        dialog.setTitle(policy.optString("title"));
        dialog.setMessage(policy.optString("message"));
        dialog.setPositiveButton(ResourceUtils.getString(activity, "ncmop_good_reviews_rate"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                reviewed[0] = true;
                String url = policy.optString("store_url");
                openStore(activity, TextUtils.isEmpty(url) ? "market://details?id=" + activity.getPackageName() : url);
            }
        });
        // With no listener, the later button only closes the dialog, so reviewed stays false.
        dialog.setNegativeButton(ResourceUtils.getString(activity, "ncmop_good_reviews_later"), null);
        // The callback is answered here, on dismissal, whichever way the dialog is closed, so both
        // buttons and a back press lead to the same answer.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                c.onCompleted(NcResultBuilder.buildSuccess(ServiceCall.params("reviewed", reviewed[0])));
            }
        });
        dialog.show();
    }

    /**
     * When no app can handle the URL, the failure is only logged; the flag was already set, so the
     * answer still says reviewed is true.
     */
    private static void openStore(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LogUtils.w(TAG, "no store for " + url, e);
        }
    }

    public static void report(int categoryType, int actorType, int channelId, Map<String, Object> reporterInfo,
                              Map<String, Object> abuserInfo, Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "report", NcDomain.NcExtra_Report, cb, metaData);
        call.send(ExtraRequest.report(toReport(call, categoryType, actorType, channelId, reporterInfo, abuserInfo, extraData), NcPreference.getSession(), call));
    }

    /**
     * Whether the reporter may still report this abuser in this category.
     */
    public static void getReportingState(int categoryType, int actorType, int channelId, Map<String, Object> reporterInfo,
                                         Map<String, Object> abuserInfo, Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getReportingState", NcDomain.NcExtra_GetReportingState, cb, metaData);
        call.send(ExtraRequest.getReportRestricted(toReport(call, categoryType, actorType, channelId, reporterInfo, abuserInfo, extraData), NcPreference.getSession(), call));
    }

    /**
     * The report's parameters; the reporter and the abuser must be given.
     */
    private static NcJSONObject toReport(ServiceCall call, int categoryType, int actorType, int channelId, Map<String, Object> reporterInfo,
                                         Map<String, Object> abuserInfo, Map<String, Object> extraData) {
        // The checks go onto the caller's ServiceCall, so report and getReportingState get the
        // same null checks; extraData is not checked and may be null.
        call.check(new NotNullValidator("reporterInfo", reporterInfo)).check(new NotNullValidator("abuserInfo", abuserInfo));
        return ServiceCall.params("category_type", categoryType, "actor_type", actorType, "channel_id", channelId,
                "reporter_info", reporterInfo, "abuser_info", abuserInfo, "extra_data", extraData);
    }

    /**
     * The country and city the platform places the device in.
     */
    public static void getGeoLocation(NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getGeoLocation", NcDomain.NcExtra_GetGeoLocation, cb, metaData);
        call.send(ExtraRequest.getGeolocations(true, NcPreference.getSession(), call));
    }

    /**
     * Sends what identifies this device: the SDK's device id, the model, the OS version and the Wi-Fi MAC address.
     */
    public static void sendDeviceFactor(NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "sendDeviceFactor", NcDomain.NcExtra_SendDeviceFactor, cb, metaData);
        // The device id, model, OS version and MAC address are read when the call is made and sent
        // together in one parameter object.
        call.send(ExtraRequest.sendDeviceFactor(ServiceCall.params("device_id", NcMobileSdk.getDeviceIdInternal(),
                "model", Utils.getDeviceModel(), "os_version", Build.VERSION.RELEASE,
                "mac_address", Utils.getMacAddress(NcMobileSdk.getApplicationContext())), NcPreference.getSession(), call));
    }
}
