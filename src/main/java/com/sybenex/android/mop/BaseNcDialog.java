package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * A dialog of the SDK: no title, a transparent window, and its views built by setupUi as it is made.
 */
public abstract class BaseNcDialog extends Dialog {
    protected Context mContext;

    public BaseNcDialog(Context context) {
        super(context);
        init(context);
    }

    public BaseNcDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    public BaseNcDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupUi();
    }

    protected abstract void setupUi();
}
