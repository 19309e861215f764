// Stand-in for Google Play Games services (a game service that cannot be reached here): the signed-in player's
// achievements (unlocked, steps added up) and best leaderboard scores, kept from what the game sent, and Play
// Games' screens that show them (a dialog each; Close or Back closes it).
package com.google.android.gms.games;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.Map;
import java.util.TreeMap;

public final class Games {
    /** The achievements by id: {unlocked 0|1, steps}. */
    private static final Map<String, long[]> achievements = new TreeMap<>();
    /** The player's best score by leaderboard id. */
    private static final Map<String, Long> scores = new TreeMap<>();

    private Games() {
    }

    public static synchronized void unlock(String achievementId) {
        achievement(achievementId)[0] = 1;
    }

    public static synchronized void increment(String achievementId, int steps) {
        achievement(achievementId)[1] += steps;
    }

    private static long[] achievement(String achievementId) {
        return achievements.computeIfAbsent(achievementId, id -> new long[2]);
    }

    /** Keeps the score when it beats the player's best on that leaderboard. */
    public static synchronized void submitScore(String leaderboardId, long score) {
        scores.merge(leaderboardId, score, Math::max);
    }

    public static synchronized void showAchievements(Activity activity, Runnable onClosed) {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, long[]> a : achievements.entrySet()) {
            list.append(a.getKey()).append(a.getValue()[0] == 1 ? ": unlocked" : ": locked")
                    .append(a.getValue()[1] > 0 ? ", " + a.getValue()[1] + " steps" : "").append('\n');
        }
        show(activity, "Achievements", list, onClosed);
    }

    /** One leaderboard (leaderboardId), or all of them (null), with the player's best score. */
    public static synchronized void showLeaderboards(Activity activity, String leaderboardId, Runnable onClosed) {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, Long> s : scores.entrySet()) {
            if (leaderboardId == null || leaderboardId.equals(s.getKey())) {
                list.append(s.getKey()).append(": 1. Test Account ").append(s.getValue()).append('\n');
            }
        }
        show(activity, leaderboardId == null ? "Leaderboards" : leaderboardId, list, onClosed);
    }

    private static void show(Activity activity, String title, StringBuilder list, final Runnable onClosed) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(list.length() == 0 ? "Nothing yet" : list.toString().trim())
                .setPositiveButton("Close", null)
                .setOnDismissListener(d -> onClosed.run())
                .show();
    }
}
