package com.sybenex.android.mop.apigate;

import com.sybenex.android.mop.MetaData;

/**
 * A request to the platform API. The listener hears the answer on the main thread.
 */
public abstract class BaseHttpRequest {

    public interface Method {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

    /**
     * What a successful reply holds: a JSON object, or a JSON array (kept under NcJSONObject.KEY_ARRAY).
     */
    public enum ResponseType {
        object,
        array
    }

    public interface Listener {
        void onResponse(HttpResponse response);

        void onError(HttpResponse response);
    }

    public abstract void execute(MetaData metaData);
}
