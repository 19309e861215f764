/*
 * Shows a refund restriction notice whose single button closes the dialog. setupUi inflates the
 * layout and finds the button by resource name. It attaches a listener that calls dismiss and
 * installs the view as the dialog content. The dialog records no result and sends no callback.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.sybenex.android.mop.BaseNcDialog;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.utils.ResourceUtils;

public class CommonRefundRestrictionDialog extends BaseNcDialog {


    static public CommonRefundRestrictionDialog build(Context context) {
        return new CommonRefundRestrictionDialog(context);
    }

    private CommonRefundRestrictionDialog(Context context) {
        super(context);
    }

    private void init() {
    }

    @Override
    protected void setupUi() {
        init();
        View view = LayoutInflater.from(NcMobileSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), "ncmop_view_refund_restriction"), null);
        Button popupOk = (Button) view.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_refund_restriction"));
        // The anonymous listener calls the dialog's own dismiss, not anything on the clicked view.
        popupOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setContentView(view);
    }

}
