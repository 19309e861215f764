package com.sybenex.android.mop.internal;

import android.content.Context;
import android.widget.ProgressBar;

import com.sybenex.android.mop.BaseNcDialog;

/**
 * A spinner over the screen while the SDK waits for an answer.
 */
public class ProgressSpinnerDialog extends BaseNcDialog {

    public ProgressSpinnerDialog(Context context) {
        super(context);
    }

    @Override
    protected void setupUi() {
        setContentView(new ProgressBar(mContext));
    }
}
