package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.HttpResponse;

/**
 * Base of the SDK's managers.
 */
abstract class BaseManager {

    interface CheckSessionCallback {
        void onCompleted(HttpResponse response);
    }
}
