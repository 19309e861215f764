package com.sybenex.android.mop.external;

import android.app.Activity;

import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * The seam to Twitter's SDK. A login answers through InternalCallbackHelper's TWITTER_LOGIN: (true, token, secret,
 * user id), or (false, USER_CANCELED code).
 */
public class TwitterBridge {
	private static final TwitterBridge mInstance = new TwitterBridge();

	public static TwitterBridge get() {
		return mInstance;
	}

	public void logIn(Activity activity) {
		TwitterCore.authorize(activity, new TwitterCore.Callback() {
			@Override
			public void onAuthorize(TwitterSession session) {
				if (session == null) {
					InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.TWITTER_LOGIN);
				} else {
					InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.TWITTER_LOGIN, getSession());
				}
			}
		});
	}

	public void logout() {
		TwitterCore.logOut();
	}

	/**
	 * The active session as a login answers it, (true, token, secret, user id); null when logged out.
	 */
	public Object[] getSession() {
		TwitterSession session = TwitterCore.getActiveSession();
		return session == null ? null : new Object[] {true, session.getToken(), session.getSecret(), session.getUserId()};
	}
}
