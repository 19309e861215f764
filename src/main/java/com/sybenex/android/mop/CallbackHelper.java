package com.sybenex.android.mop;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the game's callbacks for flows that finish in another part of the SDK (a screen, a dialog).
 */
public class CallbackHelper {
    private static final CallbackHelper mInstance = new CallbackHelper();

    public enum CallbackId {
        Login,
        Payment,
        ShowAgreement,
        WebLogout
    }

    private final Map<CallbackId, NcCallback> mCallbacks = new EnumMap<>(CallbackId.class);

    public static CallbackHelper get() {
        return mInstance;
    }

    public synchronized NcCallback getCallback(CallbackId id) {
        return mCallbacks.get(id);
    }

    public synchronized void registerCallback(CallbackId id, NcCallback callback) {
        mCallbacks.put(id, callback);
    }

    public synchronized void unregisterCallback(CallbackId id) {
        mCallbacks.remove(id);
    }
}
