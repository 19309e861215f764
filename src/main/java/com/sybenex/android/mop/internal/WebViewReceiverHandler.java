/*
 * Routes URIs received from web views to one of two process-wide listeners and logs each receipt.
 * onReceive picks the plain or campaign listener by view type. sendEvent accepts only the
 * custom_value host and passes its values query parameter on. The API log records the view type
 * and URI whether or not a listener ran. Each setter replaces its stored listener, and setting
 * null turns delivery off for that view type.
 */
package com.sybenex.android.mop.internal;

import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.ApiLogManager;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.OnWebViewEventListener;
import com.sybenex.android.mop.utils.LogUtils;

public class WebViewReceiverHandler {
    private static final String TAG = WebViewReceiverHandler.class.getSimpleName();

    private static OnWebViewEventListener mWebViewEventListener = null;
    private static OnWebViewEventListener mCampaignWebViewEventListener = null;

    public static void setWebViewEventListener (OnWebViewEventListener webViewEventListener) {
        mWebViewEventListener = webViewEventListener;
    }

    public static void setCampaignWebViewEventListener (OnWebViewEventListener webViewEventListener) {
        mCampaignWebViewEventListener = webViewEventListener;
    }

    public static void onReceive(int viewType, Uri uri) {
        // 0 : webview, 1 : campaign webview
        if (viewType == 0) {
            sendEvent(mWebViewEventListener, uri);
        } else if (viewType == 1) {
            sendEvent(mCampaignWebViewEventListener, uri);
        }

        MetaData metaData = MetaData.get().setApiInfo(TAG, "onReceive");
        if (ApiLogManager.get().isActive(metaData)) {
            ApiLogManager.get()
                    .event(metaData,
                            new String[] {"viewType", "uri"},
                            viewType, uri == null ? "null" : uri.toString()
                    );
        }

    }

    private static void sendEvent(OnWebViewEventListener onWebViewEventListener, Uri uri) {
        // Logs whether each of the two stored listeners is unset, not only the one passed in.
        LogUtils.d(TAG, "web : %s, campaign : %s", mWebViewEventListener == null, mCampaignWebViewEventListener == null);
        if (onWebViewEventListener == null) return;

        // A null uri gives an empty host and falls to the default branch, so getQueryParameter
        // below is only reached with a non-null uri.
        String host = uri == null ? null : uri.getHost();
        // Only the "custom_value" host is handled; other hosts, or none, are logged and dropped.
        switch (host == null ? "" : host) {
            case "custom_value":
                String msg = uri.getQueryParameter("values");
                // A missing or whitespace-only values parameter, such as three spaces, reaches the
                // listener as null; any other value is passed on untrimmed.
                if (msg == null || TextUtils.isEmpty(msg.trim())) msg = null;

                onWebViewEventListener.onCustomValueEvent(msg);
                break;

            default:
                LogUtils.w(TAG, "no register action name.");
                break;
        }
    }

}
