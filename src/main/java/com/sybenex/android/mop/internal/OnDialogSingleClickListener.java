package com.sybenex.android.mop.internal;

import android.content.DialogInterface;
import android.os.SystemClock;

/**
 * A dialog click listener that ignores a click following the previous one too closely (a double tap).
 */
public abstract class OnDialogSingleClickListener implements DialogInterface.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;

    private long lastClickTime;

    public abstract void onSingleClick(DialogInterface dialog, int which);

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(dialog, which);
    }
}
