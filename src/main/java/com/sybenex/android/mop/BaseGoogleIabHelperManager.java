/*
 * Wraps an IabHelper for the billing managers. Construction creates the helper with the
 * application context and turns on debug logging according to the environment setting.
 * startIabHelperSetup runs the helper's setup and passes only a successful result on to the
 * caller's listener. A missing helper or a failed setup becomes an IAB_SETUP error, which the base
 * class sends after destroy() has disposed the helper.
 */
package com.sybenex.android.mop;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

abstract class BaseGoogleIabHelperManager extends BaseIabHelperManager {
    private static final String TAG = BaseGoogleIabHelperManager.class.getSimpleName();
    protected IabHelper mHelper;
    private int mDomain;

    /**
     * Uses domain 0 when no domain is given.
     */
    public BaseGoogleIabHelperManager(NcCallback callback) {
        init(0, callback);
    }

    public BaseGoogleIabHelperManager(int domain, NcCallback callback) {
        init(domain, callback);
    }

    private void init(int domain, NcCallback callback) {
        mCallback = callback;
        mHelper = new IabHelper(NcMobileSdk.getApplicationContext());
        mHelper.enableDebugLogging(NcEnvironment.get().getCurrentEnableLog());
        mDomain = domain;
    }

    /**
     * 구글 결제 서비스 연결을 시작한다.
     *
     * @param listener The listener notified when the setup process is complete
     */
    protected void startIabHelperSetup(IabHelper.OnIabSetupFinishedListener listener, final MetaData meta) {
        // A helper already cleared by destroy() makes setup fail at once, with an IAB_SETUP error
        // in the metadata's API domain.
        if(mHelper == null) {
            sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.IAB_SETUP, "IabHelper is null."));
            return;
        }

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                LogUtils.d(TAG, "Setup finished");

                // On failure the caller's listener is never called; the manager is destroyed and
                // then the error, carrying the IabResult text, is sent.
                if (!result.isSuccess()) {
                    sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.IAB_SETUP, result.toString()));
                    return;
                }

                LogUtils.d(TAG, "Setup successful.");

                // Only a successful result reaches the caller's listener, which may be null.
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        });
    }

    @Override
    protected void executeCallbackPreAction() {
        super.executeCallbackPreAction();
    }

    @Override
    protected void destroy(OnDestroyListener destroyListener) {
        // Nulling the helper after disposal makes a later startIabHelperSetup report an error
        // instead of using a disposed helper. The destroy listener runs afterwards, which is how
        // the base class sends results once the helper has been released.
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }

        if (destroyListener != null) {
            destroyListener.onDestroy();
        }
    }

    /**
     * Sends an error and destroys the manager when the inventory query failed.
     *
     * @param result
     * @return true, if query inventory failed
     * @deprecated
     */
    @Deprecated
    protected boolean checkQueryInventoryResult(IabResult result, MetaData meta) {
        // Returns true after destroying the manager and sending an INVALID_ITEM_INFO error in the
        // metadata's API domain; false means the query succeeded and the caller may continue.
        if (result.isFailure()) {
            sendErrorEventAndDestroyManager(NcJSONObject.buildError(meta.getApiDomain(), NcError.Error.INVALID_ITEM_INFO, result.toString()));
            return true;
        }
        return false;
    }
}
