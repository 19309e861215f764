package com.sybenex.android.mop.internal;

/**
 * A callback between the SDK's own parts; what params hold is agreed per CallbackId.
 */
public interface InternalCallback {
    Object callback(Object... params);
}
