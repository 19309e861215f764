/*
 * Shows a refund alert with Yes and No buttons and a purchase question, and records the user's
 * answer for the caller to read after the dialog closes. setupUi inflates the layout, finds the
 * buttons and text by resource name, and makes the dialog their click listener. setDisplayType
 * then picks either the two-button rebilling form or a single-button warning form. onClick stores
 * the answer and dismisses the dialog, and getResult reads it back.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.ResourceUtils;

public class CommonRefundAlertDialog extends BaseNcDialog implements View.OnClickListener {
    /**
     * Display types accepted by setDisplayType. Any other value leaves the views as they were
     * inflated.
     */
    public final static int DISPLAY_TYPE_REBILLING = 1;
    public final static int DISPLAY_TYPE_MARKET_WARNING = 2;
    /**
     * The values that getResult returns.
     */
    public final static int USER_YES = 0;
    public final static int USER_NO = 1;

    private Button mButtonNo, mButtonYes;
    private TextView mPurchaseQuestion;
    private int mResult;
    private int displayType;


    static public CommonRefundAlertDialog build(Context context) {
        return new CommonRefundAlertDialog(context);
    }

    private CommonRefundAlertDialog(Context context) {
        super(context);
    }

    private void init() {
        // USER_NO is the default, so a dialog closed without going through onClick reports No.
        mResult = USER_NO;
    }

    /**
     * Uses the views assigned in setupUi, so it works only after setupUi has run.
     */
    public void setDisplayType(int displayType) {
        this.displayType = displayType;

        if(this.displayType == DISPLAY_TYPE_REBILLING){
            mButtonNo.setVisibility(View.VISIBLE);
            mButtonYes.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_yes"));
            mPurchaseQuestion.setVisibility(View.VISIBLE);
        }else if(this.displayType == DISPLAY_TYPE_MARKET_WARNING){
            // In the warning form only one button is shown, labelled Confirm, and the purchase
            // question is hidden.
            mButtonNo.setVisibility(View.GONE);
            mButtonYes.setText(ResourceUtils.getString(NcMobileSdk.getApplicationContext(), "ncmop_common_confirm"));
            mPurchaseQuestion.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupUi() {
        init();

        View view = LayoutInflater.from(NcMobileSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), "ncmop_view_refund_alert"), null);
        mButtonNo = (Button) view.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_refund_alert_no"));
        mButtonYes = (Button) view.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_refund_alert_yes"));
        mPurchaseQuestion = (TextView) view.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "text_purchase_question"));
        mButtonNo.setOnClickListener(this);
        mButtonYes.setOnClickListener(this);

        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        // When the No button is hidden (warning form), any click, Confirm included, records
        // USER_NO. Otherwise the clicked button sets the result.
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
