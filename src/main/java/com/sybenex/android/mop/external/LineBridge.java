package com.sybenex.android.mop.external;

import android.app.Activity;

import com.linecorp.linesdk.LineLogin;
import com.sybenex.android.mop.internal.InternalCallbackHelper;

/**
 * The seam to the LINE SDK. A login answers through InternalCallbackHelper's LINE_LOGIN: (true, access token,
 * user id), or (false, USER_CANCELED code).
 */
public class LineBridge {
	private static final LineBridge mInstance = new LineBridge();

	public static LineBridge get() {
		return mInstance;
	}

	public void logIn(Activity activity) {
		LineLogin.login(activity, new LineLogin.Callback() {
			@Override
			public void onLogin(String accessToken, String userId) {
				if (accessToken == null) {
					InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.LINE_LOGIN);
				} else {
					InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.LINE_LOGIN, true, accessToken, userId);
				}
			}
		});
	}
}
