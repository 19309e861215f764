package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;

/**
 * A screen of the SDK, hosted by NcActivity. A fragment with layout id -1 shows no view of its own.
 */
public abstract class BaseNcFragment extends Fragment {
    protected boolean isFinished;

    private ProgressSpinnerDialog mProgress;

    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getLayoutResId() == -1 ? null : inflater.inflate(getLayoutResId(), container, false);
    }

    /**
     * Marks the fragment as having answered and closes its host.
     */
    public void finish() {
        isFinished = true;
        dismissProgress();
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * True when the fragment has taken the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void showProgress(boolean cancelable, boolean canceledOnTouchOutside) {
        if (mProgress == null) {
            mProgress = new ProgressSpinnerDialog(getActivity());
        }
        mProgress.setCancelable(cancelable);
        mProgress.setCanceledOnTouchOutside(canceledOnTouchOutside);
        mProgress.show();
    }

    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
}
