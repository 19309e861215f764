/*
 * Drives Play Games achievements: it shows the achievements screen, unlocks one, or adds steps to
 * one. Each call first passes NcGoogleSdk.beginGames. That checks the arguments, Google's set-up
 * and that a Play Games account is signed in, and answers the callback itself with a null return
 * otherwise. The screen answers success when it closes, through answerOnClose, which the
 * leaderboard screens also use.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * Play Games achievements of the player signed in to Play Games.
 */
public class NcGoogleAchievement {
    private static final String TAG = "NcGoogleAchievement";

    private NcGoogleAchievement() {
    }

    /**
     * Play Games' achievements screen; answers when the user closes it.
     */
    public static void showAchievements(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showAchievements", NcDomain.NcGoogleAchievement_ShowAchievements);
        NcCallback c = NcGoogleSdk.beginGames(cb, md, new NotNullValidator("activity", activity));
        if (c != null) {
            GoogleBridge.get().showAchievements(activity, answerOnClose(c));
        }
    }

    public static void unlockAchievement(Activity activity, String achievementId, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "unlockAchievement", NcDomain.NcGoogleAchievement_UnlockAchievement);
        NcCallback c = NcGoogleSdk.beginGames(cb, md, new NotEmptyValidator("achievementId", achievementId));
        // Success is answered once the bridge call returns. No result from Play Games is read.
        if (c != null) {
            GoogleBridge.get().unlockAchievement(achievementId);
            c.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * Adds steps to the achievement's steps.
     */
    public static void increaseStep(Activity activity, String achievementId, int steps, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "increaseStep", NcDomain.NcGoogleAchievement_IncreaseStep);
        // Only the id is checked here. steps goes to the bridge as given, zero or negative
        // included.
        NcCallback c = NcGoogleSdk.beginGames(cb, md, new NotEmptyValidator("achievementId", achievementId));
        if (c != null) {
            GoogleBridge.get().increaseStep(achievementId, steps);
            c.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * Answers c with success once a Play Games screen closes.
     */
    static Runnable answerOnClose(final NcCallback c) {
        // Whatever the screen returned is ignored, so every close answers success.
        return () -> c.onCompleted(NcResultBuilder.buildSuccess());
    }
}
