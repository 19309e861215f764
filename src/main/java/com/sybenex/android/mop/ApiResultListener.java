package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Answers a request's reply to a callback: the reply's data as the result, or the server's error under
 * the call's domain. A call that makes more of the reply overrides onResponse.
 */
class ApiResultListener implements BaseHttpRequest.Listener {
    final NcCallback mCallback;
    final MetaData mMetaData;

    ApiResultListener(NcCallback callback, MetaData metaData) {
        mCallback = callback;
        mMetaData = metaData;
    }

    @Override
    public void onResponse(HttpResponse response) {
        mCallback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
    }

    @Override
    public void onError(HttpResponse response) {
        mCallback.onCompleted(NcResultBuilder.buildError(mMetaData.getApiDomain(), response));
    }
}
