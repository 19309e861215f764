package com.sybenex.android.mop.external;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.sybenex.android.mop.internal.InternalCallbackHelper;

/**
 * The seam to Google Sign-In and Play Games: the sign-in of each, their accounts, and Play Games' achievements and
 * leaderboards. A sign-in answers through InternalCallbackHelper's GOOGLE_LOGIN: (true, token, user id), or
 * (false, USER_CANCELED code).
 */
public class GoogleBridge {
	private static final GoogleBridge mInstance = new GoogleBridge();

	private String[] mScopes;

	public static GoogleBridge get() {
		return mInstance;
	}

	/**
	 * The scopes Google's sign-in asks for (null: the profile).
	 */
	public void setScopes(String[] scopes) {
		mScopes = scopes;
	}

	/**
	 * Google's sign-in, or with games the Play Games sign-in.
	 */
	public void logIn(Activity activity, boolean games) {
		GoogleSignIn.signIn(activity, games, mScopes, new GoogleSignIn.Callback() {
			@Override
			public void onSignIn(GoogleSignInAccount account) {
				if (account == null) {
					InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN);
				} else {
					InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, true, account.getIdToken(), account.getId());
				}
			}
		});
	}

	/**
	 * Signs out of Google (Play Games stays signed in).
	 */
	public void logout() {
		GoogleSignIn.signOut(false);
	}

	public void logoutGames() {
		GoogleSignIn.signOut(true);
	}

	/**
	 * The Google (or with games the Play Games) sign-in as its login answers it, (true, token, user id); null when
	 * signed out.
	 */
	public Object[] getAccount(boolean games) {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(games);
		return account == null ? null : new Object[] {true, account.getIdToken(), account.getId()};
	}

	public void unlockAchievement(String achievementId) {
		Games.unlock(achievementId);
	}

	public void increaseStep(String achievementId, int steps) {
		Games.increment(achievementId, steps);
	}

	public void submitScore(String leaderboardId, long score) {
		Games.submitScore(leaderboardId, score);
	}

	/**
	 * Play Games' achievements screen; onClosed runs when the user closes it.
	 */
	public void showAchievements(Activity activity, Runnable onClosed) {
		Games.showAchievements(activity, onClosed);
	}

	/**
	 * Play Games' screen of one leaderboard, or of all (leaderboardId null); onClosed runs when the user closes it.
	 */
	public void showLeaderboards(Activity activity, String leaderboardId, Runnable onClosed) {
		Games.showLeaderboards(activity, leaderboardId, onClosed);
	}
}
