/*
 * Drives Play Games leaderboards: the screen of all of them, the screen of one, and submitting a
 * score. Each call passes NcGoogleSdk.beginGames first. It answers the callback and returns null
 * when the arguments fail, Google is not set up or nobody is signed in to Play Games. Both screens
 * go through the bridge's showLeaderboards and answer success on close through
 * NcGoogleAchievement.answerOnClose.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Play Games leaderboards of the player signed in to Play Games.
 */
public class NcGoogleLeaderboard {
    private static final String TAG = "NcGoogleLeaderboard";

    private NcGoogleLeaderboard() {
    }

    /**
     * Play Games' screen of all leaderboards; answers when the user closes it.
     */
    public static void showLeaderboards(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showLeaderboards", NcDomain.NcGoogleLeaderboard_ShowLeaderboards);
        NcCallback c = NcGoogleSdk.beginGames(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            // A null leaderboard id asks the bridge for the list of all leaderboards rather than
            // one.
            GoogleBridge.get().showLeaderboards(activity, null, NcGoogleAchievement.answerOnClose(c));
        }
    }

    /**
     * Play Games' screen of one leaderboard; answers when the user closes it.
     */
    public static void showLeaderboard(Activity activity, String leaderboardId, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showLeaderboard", NcDomain.NcGoogleLeaderboard_ShowLeaderboard);
        NcCallback c = NcGoogleSdk.beginGames(cb, md, new NotNullValidator("activity", activity),
                new NotEmptyValidator("leaderboardId", leaderboardId));
        if (c != null) {
            GoogleBridge.get().showLeaderboards(activity, leaderboardId, NcGoogleAchievement.answerOnClose(c));
        }
    }

    public static void submitScore(Activity activity, String leaderboardId, long score, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "submitScore", NcDomain.NcGoogleLeaderboard_SubmitScore);
        // Only the id is checked. score is passed as given, and success is answered as soon as the
        // bridge call returns.
        NcCallback c = NcGoogleSdk.beginGames(cb, md, new NotEmptyValidator("leaderboardId", leaderboardId));
        if (c != null) {
            GoogleBridge.get().submitScore(leaderboardId, score);
            c.onCompleted(NcResultBuilder.buildSuccess());
        }
    }
}
