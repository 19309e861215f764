/*
 * A dialog whose title, message, close, cancel and confirm views come from a layout resource
 * looked up by name. setupUi binds those views. setTitle, setMessage and setNegativeButton skip
 * the view when it is not bound yet, while setPositiveButton needs setupUi to have run. onClick
 * calls the stored listener for the positive or negative button and then dismisses the dialog; the
 * close button cancels it instead.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sybenex.android.mop.utils.ResourceUtils;

public class NcAlertDialog extends BaseNcDialog implements View.OnClickListener {

	private static final String TAG = "NcAlertDialog";

	private TextView mTvTitle;
	private TextView mTvMessage;
	private ImageButton mBtnClose;
	private Button mNegativeButton;
	private Button mPositiveButton;

	private DialogInterface.OnClickListener mPositiveButtonClickListener;
	private DialogInterface.OnClickListener mNegativeButtonClickListener;


	public NcAlertDialog(Context context) {
		super(context);
	}

	public NcAlertDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	public NcAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void setupUi() {

		// The layout and view ids are resolved by name through ResourceUtils, using the SDK
		// application context.
		LayoutInflater localInflater = LayoutInflater.from(NcMobileSdk.getApplicationContext());
		View rootView = localInflater.inflate(ResourceUtils.getLayoutResId(NcMobileSdk.getApplicationContext(), "ncmop_view_alert_dialog"), null);

		mTvTitle = (TextView) rootView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "dialog_title"));
		mTvMessage = (TextView) rootView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "dialog_message"));
		mBtnClose = (ImageButton) rootView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_close"));
		mNegativeButton = (Button) rootView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_cancel"));
		mPositiveButton = (Button) rootView.findViewById(ResourceUtils.getIdResId(NcMobileSdk.getApplicationContext(), "btn_confirm"));

		mBtnClose.setOnClickListener(this);
		mNegativeButton.setOnClickListener(this);
		mPositiveButton.setOnClickListener(this);

		setContentView(rootView);
	}

	public void setTitle(String title) {
		if (mTvTitle != null) {
			// The title view is made visible only once a title is set; setNegativeButton does the
			// same for its button.
			mTvTitle.setVisibility(View.VISIBLE);
			mTvTitle.setText(title);
		}
	}

	public void setMessage(String message) {
		if (mTvMessage != null) {
			mTvMessage.setText(message);
		}
	}

	public void setMessage(Spanned message) {
		if (mTvMessage != null) {
			mTvMessage.setText(message);
		}
	}

	public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		// No null check here, so this must run after setupUi has bound the button.
		mPositiveButton.setText(text);
		mPositiveButtonClickListener = listener;
	}

	public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		if (mNegativeButton != null) {
			mNegativeButton.setVisibility(View.VISIBLE);
			mNegativeButton.setText(text);
		}
		// The listener is stored even when the button view is missing.
		mNegativeButtonClickListener = listener;
	}

	public Button getPositiveButton() {
		return mPositiveButton;
	}

	public Button getNegativeButton() {
		return mNegativeButton;
	}

	/**
	 * Returns a new, unshown dialog each time.
	 */
	static NcAlertDialog build(Context context) {
		return new NcAlertDialog(context);
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the bound buttons.
		if (v == mNegativeButton) {
			if (mNegativeButtonClickListener != null) {
				mNegativeButtonClickListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			}
			dismiss();
		} else if (v == mPositiveButton) {
			if (mPositiveButtonClickListener != null) {
				mPositiveButtonClickListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
			}
			dismiss();
		} else if (v == mBtnClose) {
			// The close button calls cancel rather than dismiss, so neither button listener runs.
			cancel();
		}
	}
}
