/*
 * Wraps the guardian HTTP requests in a process-wide singleton used by the guardian dialog. Each
 * method builds a GuardianRequest with a listener and runs it with the given MetaData. A response
 * becomes NcResultBuilder.buildSuccess with the response data, and an error becomes buildError
 * with the metadata's API domain. Every method skips its callback when callback is null, and
 * dereferences metaData on the error path.
 */
package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.GuardianRequest;
import com.sybenex.android.mop.utils.NcResultBuilder;

class GuardianManager {
    private static final String TAG = GuardianManager.class.getSimpleName();

    /**
     * Assigned during class initialization, so the null checks in get normally find the instance
     * already created.
     */
    private static GuardianManager mInstance = GuardianManager.get();

    private GuardianManager() {
    }

    /**
     * Double-checked creation: the lock is taken only while the instance is still null, and the
     * inner check stops a second thread from creating another one.
     */
    public static GuardianManager get() {
        if (mInstance == null) {
            synchronized (GuardianManager.class) {
                if (mInstance == null) {
                    mInstance = new GuardianManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Needs no guardian session. Every other request in this class carries the session string
     * given to the dialog.
     */
    void getPolicies(final NcCallback callback, final MetaData metaData) {
        GuardianRequest.getPolicies(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    // Passes metaData's API domain along with the failed response, so the error
                    // result is built from both.
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                }
            }
        }).execute(metaData);
    }

    void meetAgeLimit(String guardianSession, final NcCallback callback, final MetaData metaData) {
        GuardianRequest.meetAgeLimit(guardianSession, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                }
            }
        }).execute(metaData);
    }

    void sendEmail(String guardianSession, String email, final NcCallback callback, final MetaData metaData) {
        // Sends the SDK's current language code with the session and the address.
        GuardianRequest.sendEmail(guardianSession, NcMobileSdk.getLanguageCodeInternal(), email, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                }
            }
        }).execute(metaData);
    }

    /**
     * Sends the email token id from the send-email step together with the user's code, through
     * GuardianRequest.verifyEmail.
     */
    void verifyCode(String guardianSession, String emailTokenId, String code, final NcCallback callback, final MetaData metaData) {
        GuardianRequest.verifyEmail(guardianSession, emailTokenId, code, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                }
            }
        }).execute(metaData);
    }

    /**
     * Final step of the email path: exchanges the verified token for the data the dialog reads
     * guardian_token from.
     */
    void agree(String guardianSession, String verifiedToken, final NcCallback callback, final MetaData metaData) {
        GuardianRequest.agree(guardianSession, verifiedToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(data));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                }
            }
        }).execute(metaData);
    }
}
