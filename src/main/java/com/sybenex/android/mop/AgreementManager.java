/*
 * Shows a terms-and-privacy agreement dialog from a lazily created singleton. showAgreement first
 * checks the type range and the two URL arguments and reports INVALID_PARAMETER through the
 * callback if either check fails. When both pass, it registers the callback with CallbackHelper
 * and shows the dialog held in mAgreementDialog. On dismissal, a user cancellation completes the
 * callback with USER_CANCELED and unregisters it, and the stored dialog is cleared so the next
 * call builds a fresh one.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.sybenex.android.mop.internal.AgreementDialog;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

public class AgreementManager extends BaseManager {

    private static final String TAG = "AgreementManager";

    private static AgreementManager mInstance;
    private AgreementDialog mAgreementDialog;

    private AgreementManager() {
    }

    /**
     * The instance is created under a class lock on first use, and later calls return that same
     * object.
     */
    public static AgreementManager get() {
        if (mInstance == null) {
            synchronized (AgreementManager.class) {
                if (mInstance == null) {
                    mInstance = new AgreementManager();
                }
            }
        }

        return mInstance;
    }

    void showAgreement(final Activity activity, int type, Map<String, String> args, final NcCallback<Boolean> callback, final MetaData metaData) {
        // Accepted types are 1 through 6, so 0 or 7 fail, as does a null or empty map; metaData is
        // read only when a callback exists to receive the error.
        if (type < 1 || type > 6 || args == null || args.size() < 1) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            }
            return;
        }

        String termsUrl = args.get("terms_url");
        String privacyUrl = args.get("privacy_url");
        if (TextUtils.isEmpty(termsUrl) || TextUtils.isEmpty(privacyUrl)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            }
            return;
        }

        // The callback is registered before the dialog appears, so it is already known to
        // CallbackHelper while the dialog is showing.
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.ShowAgreement, callback);

        // A dialog that is still held, meaning not yet dismissed, is reused, and the new type and
        // URLs are not applied to it.
        if (mAgreementDialog == null) {
            mAgreementDialog = AgreementDialog.build(activity, type, termsUrl, privacyUrl);
        }

        mAgreementDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Only a user cancellation completes and unregisters the callback here; other
                // dismissals leave it registered.
                if (mAgreementDialog != null && mAgreementDialog.isUserCancelled() && callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED));
                    CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.ShowAgreement);
                }

                if (mAgreementDialog != null) {
                    mAgreementDialog = null;
                }
            }
        });

        mAgreementDialog.show();
    }

}
