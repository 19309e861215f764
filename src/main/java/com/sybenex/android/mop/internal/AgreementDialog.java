/*
 * Shows the agreement layout and sends clicks on its four views to one handler. Agree answers the
 * ShowAgreement callback registered in CallbackHelper, then dismisses. Cancel goes through the
 * dialog's cancel path, so the cancel listener sets the flag that isUserCancelled reports
 * afterwards. Each link opens its URL with no callback, so closing that page answers nothing.
 */
package com.sybenex.android.mop.internal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.CallbackHelper;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * The terms of service and privacy policy links, each opening in the SDK's web view, with agree and
 * cancel. Agree answers the ShowAgreement callback with success; cancel or Back marks the dialog as
 * cancelled by the user before it closes.
 */
public class AgreementDialog extends BaseNcDialog implements View.OnClickListener {
    private View mTerms;
    private View mPrivacy;
    private View mCancel;
    private View mAgree;
    private String mTermsUrl;
    private String mPrivacyUrl;
    private boolean mUserCancelled;

    private AgreementDialog(Context context) {
        super(context);
    }

    public static AgreementDialog build(Activity activity, int type, String termsUrl, String privacyUrl) {
        AgreementDialog dialog = new AgreementDialog(activity);
        dialog.mTermsUrl = termsUrl;
        dialog.mPrivacyUrl = privacyUrl;
        return dialog;
    }

    @Override
    protected void setupUi() {
        Context context = NcMobileSdk.getApplicationContext();
        View rootView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutResId(context, "ncmop_view_agreement"), null);
        mTerms = rootView.findViewById(ResourceUtils.getIdResId(context, "txt_agreement_terms"));
        mPrivacy = rootView.findViewById(ResourceUtils.getIdResId(context, "txt_agreement_privacy"));
        mCancel = rootView.findViewById(ResourceUtils.getIdResId(context, "btn_agreement_cancel"));
        mAgree = rootView.findViewById(ResourceUtils.getIdResId(context, "btn_agreement_agree"));
        // One listener serves all four views, and onClick tells them apart by comparing identity
        // against these fields.
        for (View view : new View[] {mTerms, mPrivacy, mCancel, mAgree}) {
            view.setOnClickListener(this);
        }
        // cancel() reaches this listener but dismiss() does not, so after agree the flag stays
        // false.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mUserCancelled = true;
            }
        });
        setContentView(rootView);
    }

    public boolean isUserCancelled() {
        return mUserCancelled;
    }

    @Override
    public void onClick(View v) {
        if (v == mTerms || v == mPrivacy) {
            // Opened with a null callback, so WebViewFragment's onDestroy has nothing to answer
            // when the page closes.
            WebViewFragment.open((Activity) mContext, v == mTerms ? mTermsUrl : mPrivacyUrl, null);
        } else if (v == mCancel) {
            cancel();
        } else if (v == mAgree) {
            // The callback is taken and unregistered before it is called, so it is answered at
            // most once.
            NcCallback callback = CallbackHelper.get().getCallback(CallbackHelper.CallbackId.ShowAgreement);
            CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.ShowAgreement);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
            dismiss();
        }
    }
}
