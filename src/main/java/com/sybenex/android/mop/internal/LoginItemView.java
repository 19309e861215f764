/*
 * Inflates its layout into itself and keeps the single TextView that carries both the label and
 * the icon. Callers set the label with setUI and attach listeners or layout params to that view
 * rather than to the LinearLayout.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.Locale;

/**
 * One provider of the login picker: its icon (ncmop_ic_login_<name>) above its name, both one button.
 */
public class LoginItemView extends LinearLayout {
    private final TextView mItem;

    public LoginItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutResId(context, "ncmop_view_login_item"), this, true);
        mItem = (TextView) findViewById(ResourceUtils.getIdResId(context, "ncmop_login_item"));
    }

    public void setUI(String label) {
        mItem.setText(label);
        // The drawable name is the label lower-cased with Locale.ROOT: the label "LINE" looks up
        // ncmop_ic_login_line, shown above the text.
        mItem.setCompoundDrawablesWithIntrinsicBounds(0,
                ResourceUtils.getDrawableResId(getContext(), "ncmop_ic_login_" + label.toLowerCase(Locale.ROOT)), 0, 0);
    }

    /** The view to click. */
    public View getLayout() {
        return mItem;
    }

    public LinearLayout.LayoutParams getViewLayoutParams() {
        return (LinearLayout.LayoutParams) mItem.getLayoutParams();
    }
}
