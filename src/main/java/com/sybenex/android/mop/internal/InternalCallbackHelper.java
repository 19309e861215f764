package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the SDK's internal callbacks by id: a part registers one, another part calls it.
 */
public class InternalCallbackHelper {
    private static final String TAG = InternalCallbackHelper.class.getSimpleName();

    private static final InternalCallbackHelper mInstance = new InternalCallbackHelper();

    public enum CallbackId {
        FACEBOOK_GAME_REQUESTS,
        FACEBOOK_GAME_REQUESTS_FINISH,
        FACEBOOK_LOGIN,
        FACEBOOK_LOGIN_FINISH,
        FACEBOOK_SHOW_SHARE_LINK,
        FACEBOOK_SHOW_SHARE_LINK_FINISH,
        GET_DEVICE_RESOURCE,
        MODULE_BEANFUN_AUTH,
        MODULE_FACEBOOK_AUTH,
        MODULE_GOOGLE_AUTH,
        MODULE_LINE_AUTH,
        MODULE_TWITTER_AUTH,
        REQUEST_PERMISSIONS,
        SHOW_GUARDIAN,
        GOOGLE_LOGIN,
        LINE_LOGIN,
        TWITTER_LOGIN
    }

    private final Map<CallbackId, InternalCallback> mCallbacks = new EnumMap<>(CallbackId.class);

    public static InternalCallbackHelper get() {
        return mInstance;
    }

    /**
     * The callback registered under id; null for a null id or none registered.
     */
    public synchronized InternalCallback getCallback(CallbackId id) {
        return id == null ? null : mCallbacks.get(id);
    }

    public synchronized void registerCallback(CallbackId id, InternalCallback callback) {
        mCallbacks.put(id, callback);
    }

    /**
     * Calls the callback registered under id with params; returns its answer, or null when none is registered.
     */
    public Object executeCallback(CallbackId id, Object... params) {
        InternalCallback callback = getCallback(id);
        if (callback == null) {
            LogUtils.w(TAG, "executeCallback : no callback for %s", id);
            return null;
        }
        return callback.callback(params);
    }

    /**
     * Tells the callback under id that the user cancelled: (false, USER_CANCELED code).
     */
    public static Object executeUserCanceled(CallbackId id) {
        return get().executeCallback(id, false, NcError.Error.USER_CANCELED.getErrorCode());
    }
}
