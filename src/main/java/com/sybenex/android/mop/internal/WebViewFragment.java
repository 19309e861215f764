package com.sybenex.android.mop.internal;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * The SDK's web view screen in NcActivity. A link whose scheme is not http or https goes to
 * WebViewReceiverHandler; closing the screen answers the callback it was opened with.
 */
public class WebViewFragment extends BaseNcFragment {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_VIEW_TYPE = "view_type";

    /** The callback of the screen last opened, answered once when it closes. */
    private static NcCallback sCallback;

    private WebView mWebView;

    public static void open(Activity activity, String url, NcCallback callback) {
        open(activity, url, 0, callback);
    }

    /**
     * viewType tells WebViewReceiverHandler whose page this is (1: a campaign's).
     */
    public static void open(Activity activity, String url, int viewType, NcCallback callback) {
        sCallback = callback;
        Bundle data = new Bundle();
        data.putString(EXTRA_URL, url);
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
        mWebView.loadUrl(getArguments().getString(EXTRA_URL));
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
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }
}
