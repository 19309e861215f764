/*
 * Shows a yes/no refund alert and records the user's answer. Which buttons appear depends on the
 * pg id from NcEnvironment, read when setupUi runs. setupUi inflates the layout, wires both
 * buttons to onClick, and may switch the dialog to a single Confirm button. onClick stores
 * USER_YES or USER_NO and dismisses the dialog. getResult returns that value, which is USER_NO by
 * default.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.ResourceUtils;

public class CommonRefundAlertDialogLegacy extends BaseNcDialog implements View.OnClickListener {
    public final static int USER_YES = 0;
    public final static int USER_NO = 1;

    private Button mButtonNo, mButtonYes;
    private TextView mPurchaseQuestion;
    private int mResult;

    static public CommonRefundAlertDialogLegacy build(Context context) {
        return new CommonRefundAlertDialogLegacy(context);
    }

    private CommonRefundAlertDialogLegacy(Context context) {
        super(context);
    }

    private void init() {
        // USER_NO stays the result if the dialog closes without a button click.
        mResult = USER_NO;
    }

    @Override
    protected void setupUi() {
        init();

        View view = LayoutInflater.from(NcMobileSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), "ncmop_view_refund_alert_legacy"), null);
        mButtonNo = (Button) view.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_refund_legacy_alert_no"));
        mButtonYes = (Button) view.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_refund_legacy_alert_yes"));
        mPurchaseQuestion = (TextView) view.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "text_refund_legacy_purchase_question"));
        mButtonNo.setOnClickListener(this);
        mButtonYes.setOnClickListener(this);

        // The pg id is read each time setupUi runs, so the form matches the environment at that
        // moment.
        int pgIdx = NcEnvironment.get().getPgId();


        // Only pg ids 4 and 1 keep the two-button question. Any other id, for example 2, hides No
        // and the question and relabels Yes as Confirm.
        if (pgIdx != 4 && pgIdx != 1){
            mButtonNo.setVisibility(View.GONE);
            mButtonYes.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"));
            mPurchaseQuestion.setVisibility(View.GONE);
        }

        setContentView(view);
    }

    @Override
    public void onClick(View v) {

        // With No hidden, every click records USER_NO. With both buttons shown, the clicked button
        // decides the result.
        if(mButtonNo.getVisibility() != View.GONE) {
            if (v == mButtonYes) {
                mResult = USER_YES;
            } else if (v == mButtonNo) {
                mResult = USER_NO;
            }
        }else{
            mResult = USER_NO;
        }
        dismiss();
    }

    public int getResult() {
        return mResult;
    }
}
