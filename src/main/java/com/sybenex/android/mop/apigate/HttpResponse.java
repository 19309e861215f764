package com.sybenex.android.mop.apigate;

/**
 * The answer to a request (the one given as request): the reply's data, or an error in the server's form
 * {error, text, ...}.
 */
public class HttpResponse {
    private final NcJSONObject mData;
    private final NcJSONObject mError;

    public HttpResponse(BaseHttpRequest request, NcJSONObject data, NcJSONObject error) {
        mData = data;
        mError = error;
    }

    public NcJSONObject getData() {
        return mData;
    }

    public NcJSONObject getError() {
        return mError;
    }

    public boolean hasError() {
        return mError != null;
    }
}
