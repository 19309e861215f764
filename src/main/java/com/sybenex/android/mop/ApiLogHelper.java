package com.sybenex.android.mop;

/**
 * Ends the API log of a call when its result comes back.
 */
public class ApiLogHelper {

    /**
     * A callback that, while the API log is active, logs the end of the call with its data or error,
     * then hands the result on to callback (when there is one).
     */
    public static NcCallback wrap(final NcCallback callback, final MetaData metaData) {
        return new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (ApiLogManager.get().isActive(metaData)) {
                    ApiLogManager.get().end(result.isSucceed(), result.isSucceed() ? result.getData() : result.getError(), metaData);
                }
                if (callback != null) {
                    callback.onCompleted(result);
                }
            }
        };
    }
}
