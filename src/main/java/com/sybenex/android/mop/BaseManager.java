package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * Base of the SDK's managers.
 */
abstract class BaseManager {
    private static final String TAG = BaseManager.class.getSimpleName();
    /**
     * The server's error code for a session it does not accept (expired, logged out elsewhere, or none).
     */
    static final int SESSION_ERROR = 401;

    interface CheckSessionCallback {
        void onCompleted(HttpResponse response);
    }

    /**
     * When the server refused the session, the kept session is dropped, so the game signs in again; the
     * callback then gets the response either way.
     */
    void checkSessionError(HttpResponse response, CheckSessionCallback callback, MetaData metaData) {
        NcJSONObject error = response.getError();
        if (error != null && error.optInt("error") == SESSION_ERROR && NcPreference.getSession() != null) {
            LogUtils.w(TAG, "checkSessionError : the session is refused [%s]", error);
            NcPreference.setSession(null);
            NcPreference.setSessionInfo(null);
        }
        if (callback != null) {
            callback.onCompleted(response);
        }
    }
}
