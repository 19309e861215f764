package com.sybenex.android.mop.internal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.CallbackHelper;
import com.sybenex.android.mop.NcAuth;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.Collections;

/**
 * The SDK's web view screen in NcActivity. A link whose scheme is not http or https goes to
 * WebViewReceiverHandler, but a logout link (host "logout") logs out when the game registered a web
 * logout callback, which hears the result; closing the screen answers the callback it was opened with.
 * A page opened with a session gets it in the Authorization header ("Session <id>"). A login link (host
 * "login", where the web login page sends the web view) closes the screen, answering its authn_token.
 */
public class WebViewFragment extends BaseNcFragment {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_SESSION = "session";
    private static final String EXTRA_VIEW_TYPE = "view_type";

    /** The callback of the screen last opened, answered once when it closes. */
    private static NcCallback sCallback;

    private WebView mWebView;
    private NcResult mResult;

    public static void open(Activity activity, String url, NcCallback callback) {
        open(activity, url, null, callback);
    }

    public static void open(Activity activity, String url, String session, NcCallback callback) {
        open(activity, url, session, 0, callback);
    }

    /**
     * viewType tells WebViewReceiverHandler whose page this is (1: a campaign's).
     */
    public static void open(Activity activity, String url, String session, int viewType, NcCallback callback) {
        sCallback = callback;
        Bundle data = new Bundle();
        data.putString(EXTRA_URL, url);
        data.putString(EXTRA_SESSION, session);
        data.putInt(EXTRA_VIEW_TYPE, viewType);
        Utils.startNcActivity(activity, WebViewFragment.class, data);
    }

    @Override
    protected int getLayoutResId() {
        return ResourceUtils.getLayoutResId(getContext(), "ncmop_view_webview");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWebView = (WebView) view.findViewById(ResourceUtils.getIdResId(getContext(), "ncmop_webview"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    return false;
                }
                if ("login".equals(uri.getHost())) {
                    NcJSONObject data = new NcJSONObject();
                    data.put("authn_token", uri.getQueryParameter("authn_token"));
                    mResult = NcResultBuilder.buildSuccess(data);
                    finish();
                    return true;
                }
                NcCallback webLogout = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.WebLogout);
                if ("logout".equals(uri.getHost()) && webLogout != null) {
                    NcAuth.logout(webLogout);
                    return true;
                }
                WebViewReceiverHandler.onReceive(getArguments().getInt(EXTRA_VIEW_TYPE), uri);
                return true;
            }
        });
        view.findViewById(ResourceUtils.getIdResId(getContext(), "btn_webview_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String session = getArguments().getString(EXTRA_SESSION);
        mWebView.loadUrl(getArguments().getString(EXTRA_URL), session == null ? Collections.<String, String>emptyMap()
                : Collections.singletonMap("Authorization", "Session " + session));
    }

    @Override
    public boolean onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NcCallback callback = sCallback;
        sCallback = null;
        if (callback != null) {
            callback.onCompleted(mResult != null ? mResult : NcResultBuilder.buildSuccess());
        }
    }
}
