package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.validate.AbstractValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import org.json.JSONObject;

/**
 * One call of a platform-service facade: its tagged metadata, the callback wrapped for the API log, the
 * check of its inputs, and the listener of its request, which answers the reply's data or the server's
 * error under the call's domain.
 */
class ServiceCall extends ApiResultListener {
    private final Validate mValidate;

    ServiceCall(String apiClass, String apiMethod, NcDomain domain, NcCallback cb, MetaData metaData) {
        this(cb, MetaData.get(metaData).setApiInfo(apiClass, apiMethod, domain));
    }

    private ServiceCall(NcCallback cb, MetaData md) {
        super(ApiLogHelper.wrap(cb, md), md);
        mValidate = new Validate(mCallback, md);
    }

    ServiceCall check(AbstractValidator validator) {
        mValidate.addValidator(validator);
        return this;
    }

    /**
     * Checks a page: its index (or offset) counts from 0, its size (or count) is at least 1.
     */
    ServiceCall checkPage(String indexName, int index, String sizeName, int size) {
        return check(new RangeValidator(indexName, index).setMin(0)).check(new RangeValidator(sizeName, size).setMin(1));
    }

    /**
     * Logs the call with these values beside the checked ones.
     */
    ServiceCall log(String format, Object... args) {
        mValidate.setLog(format, args);
        return this;
    }

    /**
     * Answers the first failed check to the callback and gives false.
     */
    boolean isValid() {
        return mValidate.isValid();
    }

    /**
     * Sends the request once the inputs pass their checks; else answers the first failed check.
     */
    void send(NcHttpRequest request) {
        if (isValid()) {
            request.execute(mMetaData);
        }
    }

    /**
     * A request body (or query) of the keys and values given in turn; maps and lists become JSON, and a
     * null value leaves its key out.
     */
    static NcJSONObject params(Object... keysAndValues) {
        NcJSONObject params = new NcJSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                params.put((String) keysAndValues[i], JSONObject.wrap(keysAndValues[i + 1]));
            }
        }
        return params;
    }
}
