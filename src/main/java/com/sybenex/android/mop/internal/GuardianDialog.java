/*
 * Runs a guardian-consent dialog for age-limited users and reports the outcome through the
 * SHOW_GUARDIAN internal callback. The first screen asks whether the user is above the age in
 * mAge. The "more than age" choice calls meetAgeLimit and then always dismisses. The "under age"
 * choice swaps in an email form whose steps must run in order: sendEmail stores mEmailTokenId,
 * verifyCode exchanges it with a six-character code for a verified token, and agree turns that
 * token into guardian_token. Every failure goes through showErrorAlert, a second AlertDialog whose
 * button either just closes the alert for a retry or reports FAILED_GUARDIAN_POLICY and closes
 * this dialog.
 */
package com.sybenex.android.mop.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

public class GuardianDialog extends BaseNcDialog implements View.OnClickListener {
    private static final String TAG = GuardianDialog.class.getSimpleName();

    /**
     * Local sentinel for a badly formatted address, checked before any request is made. It is
     * negative, so it cannot equal any of the positive server codes in MopCode.
     */
    private final int EMAIL_ERROR = -1;

    private MetaData mMetaData;
    private String mGuardianSession;
    private String mAge;
    /**
     * Stays null until a send succeeds with a non-empty email_token_id. A resend overwrites it, so
     * verifyCode always sends the token from the latest successful send.
     */
    private String mEmailTokenId;
    private View mView;
    private View mAlertView;
    private AlertDialog mAlertDialog;

    private ImageButton mCloseBtn;
    private Button mSendEmailBtn;
    private Button mConfirmBtn;

    private EditText mEmail;
    private EditText mCode;

    private TextView mAlertTxt0;
    private TextView mAlertTxt1;
    private Button mAlertConfirmBtn;


    /**
     * Private, so callers go through build.
     */
    private GuardianDialog(Context context, String guardianSession, String age, MetaData metaData) {
        super(context);

        mGuardianSession = guardianSession;
        mAge = age;
        mMetaData = metaData;

        // The UI is built only after the session, age and metadata fields are set, because the
        // first screen's texts are formatted with mAge.
        postSetupUi();
    }

    public static GuardianDialog build(Context context, String guardianSession, String age, MetaData metaData) {
        return new GuardianDialog(context, guardianSession, age, metaData);
    }

    @Override
    protected void setupUi() {
        /*
         * Set Guardian UI. See postSetupUi().
         */
    }

    private void postSetupUi() {
        setLimitAgeUI();
    }

    private void setLimitAgeUI() {
        // Inflated with the application context and no parent, then installed with setContentView
        // at the end of this method.
        mView = LayoutInflater.from(NcMobileSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), "ncmop_view_guardian_limit_age"), null);

        // mAge is passed as the format argument of each string resource, so the button labels and
        // the notice show the same age.
        String strMoreThanAge = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_more_than_age", mAge);
        String strUnderAge = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_under_age", mAge);

        Button btnMoreThanAge = (Button) mView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_guardian_more_than_age"));
        Button btnUnderAge = (Button) mView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_guardian_under_age"));
        btnMoreThanAge.setText(strMoreThanAge);
        btnUnderAge.setText(strUnderAge);
        TextView txtNoticeProcessEmail = (TextView) mView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "txt_guardian_notice_process_email"));
        txtNoticeProcessEmail.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_notice_process_email", mAge));

        btnMoreThanAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user claims to meet the age limit, so the email steps are skipped entirely.
                requestMeetAgeLimit();
            }
        });

        btnUnderAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inflates a fresh form and replaces the age screen, so this dialog shows only one
                // of the two screens at a time.
                setGuardianUI();
            }
        });

        setContentView(mView);
    }

    private void setGuardianUI() {
        mView = LayoutInflater.from(NcMobileSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), "ncmop_view_guardian"), null);

        mCloseBtn = (ImageButton) mView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_guardian_close"));
        mSendEmailBtn = (Button) mView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_guardian_send_email"));
        mConfirmBtn = (Button) mView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_guardian_confirm"));

        mEmail = (EditText) mView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "ed_guardian_email"));
        mCode = (EditText) mView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "ed_guardian_code"));

        mCloseBtn.setOnClickListener(this);
        mSendEmailBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);

        // These calls must follow setOnClickListener, because Android's setOnClickListener makes a
        // view clickable again. The watchers below are what re-enable the buttons.
        mSendEmailBtn.setClickable(false);
        mConfirmBtn.setClickable(false);

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing "a" into an empty field enables Send and switches it to the enabled
                // background. Deleting back to empty disables it again; the disable branch runs on
                // every change that leaves the field empty.
                if (charSequence.length() > 0) {
                    if (!mSendEmailBtn.isClickable()) {
                        mSendEmailBtn.setClickable(true);
                        mSendEmailBtn.setBackgroundResource(ResourceUtils.getDrawableResId(NcMobileSdk.getApplicationContext(), "ncmop_btn_guardian_enable"));
                    }
                } else {
                    mSendEmailBtn.setClickable(false);
                    mSendEmailBtn.setBackgroundResource(ResourceUtils.getDrawableResId(NcMobileSdk.getApplicationContext(), "ncmop_btn_guardian_disable"));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The exact length must be 6: after "12345" or "1234567" Confirm stays or becomes
                // unclickable. Only the sixth character enables it. The inner isClickable checks
                // keep the background from being reset on every keystroke.
                if (charSequence.length() == 6) {
                    if (!mConfirmBtn.isClickable()) {
                        mConfirmBtn.setClickable(true);
                        mConfirmBtn.setBackgroundResource(ResourceUtils.getDrawableResId(NcMobileSdk.getApplicationContext(), "ncmop_btn_guardian_enable"));
                    }
                } else {
                    if (mConfirmBtn.isClickable()) {
                        mConfirmBtn.setClickable(false);
                        mConfirmBtn.setBackgroundResource(ResourceUtils.getDrawableResId(NcMobileSdk.getApplicationContext(), "ncmop_btn_guardian_disable"));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The alert layout is inflated once per form and reused. showErrorAlert rewrites its two
        // texts and its button listener before each show.
        mAlertView = LayoutInflater.from(NcMobileSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), "ncmop_view_guardian_alert"), null);

        mAlertTxt0 = (TextView) mAlertView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "txt_guardian_alert_0"));
        mAlertTxt1 = (TextView) mAlertView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "txt_guardian_alert_1"));
        mAlertConfirmBtn = (Button) mAlertView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_guardian_alert_confirm"));

        // Built from the dialog's own context, unlike the inflations above, which use the
        // application context.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(mAlertView);
        mAlertDialog = builder.create();

        setContentView(mView);
    }

    /**
     * Whatever the outcome, exactly one SHOW_GUARDIAN result is sent and the dialog is then
     * dismissed. A non-empty guardian_token reports true with the token, an empty token reports
     * false with INVALID_RESPONSE_DATA's code, and a failed request reports false with the
     * result's error.
     */
    private void requestMeetAgeLimit() {
        GuardianManager.get().meetAgeLimit(mGuardianSession, new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult.isSucceed()) {
                    String guardianToken = ncResult.getData().optString("guardian_token");
                    if (!TextUtils.isEmpty(guardianToken)) {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, true, guardianToken);
                    } else {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, false, NcError.Error.INVALID_RESPONSE_DATA.getErrorCode());
                    }
                } else {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, false, ncResult.getError());
                }

                GuardianDialog.this.dismiss();
            }
        }, mMetaData);
    }

    /**
     * Dispatches by view identity among the three form buttons wired in setGuardianUI. The
     * age-screen buttons have their own anonymous listeners, so they never reach this method.
     */
    @Override
    public void onClick(View view) {
        if (view == mCloseBtn) {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, false, NcError.Error.USER_CANCELED);
            dismiss();
        } else if (view == mSendEmailBtn) {
            sendEmail();
        } else if (view == mConfirmBtn) {
            verifyCode();
        }
    }

    /**
     * Back is treated like the close button: it reports USER_CANCELED through SHOW_GUARDIAN and
     * then dismisses.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, false, NcError.Error.USER_CANCELED);
        dismiss();
    }

    private void sendEmail() {
        // Clearing focus before reading takes the cursor out of the email field before a toast or
        // an alert appears.
        mEmail.clearFocus();
        String email = mEmail.getText().toString();
        // A malformed address shows the EMAIL_ERROR alert, whose button keeps the form open. No
        // request is sent.
        if (!Utils.isValidEmail(email)) {
            showErrorAlert(EMAIL_ERROR);
            return;
        }

        GuardianManager.get().sendEmail(mGuardianSession, email, new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult.isSucceed()) {
                    String emailToken = ncResult.getData().optString("email_token_id");
                    if (!TextUtils.isEmpty(emailToken)) {
                        // On success the token is saved for verifyCode, the button is relabelled
                        // as a resend, and the code field is enabled so the six-character watcher
                        // can take effect.
                        mEmailTokenId = emailToken;
                        Toast.makeText(mContext, ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_send_email"), Toast.LENGTH_SHORT).show();
                        mSendEmailBtn.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_resend"));

                        mCode.setEnabled(true);
                        mCode.setBackgroundResource(ResourceUtils.getDrawableResId(NcMobileSdk.getApplicationContext(), "ncmop_input_text_background"));
                    } else {
                        // On both failure paths the soft keyboard is hidden before the error alert
                        // is shown.
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
                        showErrorAlert(NcError.Error.INVALID_RESPONSE_DATA.getErrorCode());
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
                    // The server's numeric "error" field chooses the alert text. For example,
                    // FAILED_EMAIL_RESEND_COUNT shows the exceeded-send message and closes the
                    // dialog once the user confirms.
                    showErrorAlert(ncResult.getError().optInt("error"));
                }
            }
        }, mMetaData);
    }

    private void verifyCode() {
        final String code = mCode.getText().toString();
        // Only the length is logged, never the code itself.
        LogUtils.d(TAG, "code length : %d", code.length());

        // Requires a prior successful sendEmail; otherwise mEmailTokenId is still null when it is
        // sent here.
        GuardianManager.get().verifyCode(mGuardianSession, mEmailTokenId, code, new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult.isSucceed()) {
                    String verifiedToken = ncResult.getData().optString("verified_guardian_email_token");
                    if (!TextUtils.isEmpty(verifiedToken)) {
                        // A verified token moves straight on to the final agree request, with no
                        // extra user action.
                        agree(verifiedToken);
                    } else {
                        showErrorAlert(NcError.Error.INVALID_RESPONSE_DATA.getErrorCode());
                    }
                } else {
                    showErrorAlert(ncResult.getError().optInt("error"));
                }
            }
        }, mMetaData);
    }

    /**
     * Final step. Success reports guardian_token through SHOW_GUARDIAN and dismisses the dialog;
     * an error shows the alert, which closes the dialog or leaves it open for a retry.
     */
    private void agree(String verifiedToken) {
        GuardianManager.get().agree(mGuardianSession, verifiedToken, new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult.isSucceed()) {
                    String guardianToken = ncResult.getData().optString("guardian_token");

                    if (!TextUtils.isEmpty(guardianToken)) {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, true, guardianToken);
                        GuardianDialog.this.dismiss();
                    } else {
                        showErrorAlert(NcError.Error.INVALID_RESPONSE_DATA.getErrorCode());
                    }
                } else {
                    showErrorAlert(ncResult.getError().optInt("error"));
                }
            }
        }, mMetaData);
    }

    /**
     * Maps an error code to the two alert lines and chooses whether confirming closes the whole
     * dialog. EMAIL_ERROR, FAILED_INPUT_TIME and FAILED_NOT_MATCHING_CODE leave the form open for
     * another try. FAILED_EMAIL_RESEND_COUNT, FAILED_INPUT_RETRY_COUNT and any other code end the
     * flow. INVALID_RESPONSE_DATA's code lands in the default branch unless it happens to equal
     * one of the case values.
     */
    private void showErrorAlert(int errorCode) {
        switch (errorCode) {
            case EMAIL_ERROR:
                mAlertTxt0.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_error_not_match_email"));
                mAlertTxt1.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_re_input"));
                setErrorAlertBtnOnClick(false);
                break;
            case MopCode.FAILED_EMAIL_RESEND_COUNT:
                mAlertTxt0.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_error_exceeded_send_email"));
                mAlertTxt1.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_try_again_later"));
                setErrorAlertBtnOnClick(true);
                break;
            case MopCode.FAILED_INPUT_RETRY_COUNT:
                mAlertTxt0.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_error_exceeded_input_code"));
                mAlertTxt1.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_try_again_later"));
                setErrorAlertBtnOnClick(true);
                break;
            case MopCode.FAILED_INPUT_TIME:
                mAlertTxt0.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_error_exceeded_input_code_time"));
                mAlertTxt1.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_try_again"));
                setErrorAlertBtnOnClick(false);
                break;
            case MopCode.FAILED_NOT_MATCHING_CODE:
                mAlertTxt0.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_error_not_match_code"));
                mAlertTxt1.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_try_again"));
                setErrorAlertBtnOnClick(false);
                break;
            default:
                // Appends the raw code in parentheses, so error 1234 shows the try-again-later
                // text followed by "(1234)".
                String str = ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_try_again_later").concat("(").concat(String.valueOf(errorCode)).concat(")");
                mAlertTxt0.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_guardian_error_etc"));
                mAlertTxt1.setText(str);
                setErrorAlertBtnOnClick(true);
                break;
        }

        // The same AlertDialog instance is shown each time, with the content just set above.
        mAlertDialog.show();
    }

    /**
     * Replaces any listener left by an earlier alert, so the button always follows the most recent
     * error. With isClose false, only the alert is dismissed and the form keeps its input.
     */
    private void setErrorAlertBtnOnClick(final boolean isClose) {
        mAlertConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAlertDialog.dismiss();
                if (isClose) {
                    // Reported as FAILED_GUARDIAN_POLICY whatever code triggered the alert. The
                    // original code appears only in the alert text.
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.SHOW_GUARDIAN, false, NcError.Error.FAILED_GUARDIAN_POLICY);
                    GuardianDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * Server error codes compared against the "error" field of failed results. They must be
     * compile-time constants to serve as switch case labels in showErrorAlert.
     */
    private class MopCode {
        static final int FAILED_INPUT_RETRY_COUNT = 25909;
        static final int FAILED_INPUT_TIME = 3301;
        static final int FAILED_EMAIL_RESEND_COUNT = 25908;
        static final int FAILED_NOT_MATCHING_CODE = 3303;
    }
}
