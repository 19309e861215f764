/*
 * Drives the Unity bridges for Google, Play Games, Twitter and LINE and checks the JSON each posts
 * back through UnityCalls.nextResult(). A call that shows a screen is finished by idling the main
 * looper, taking Robolectric's latest dialog and clicking one of its AlertDialog buttons: positive
 * accepts and negative cancels. Platform logins such as loginViaGoogle answer a user id prefixed
 * with the provider name, while the provider token calls answer the provider's own token. The
 * tests assert error 9000 when a call comes before its login, 9002 after the module's callback is
 * removed, and 9004 after a cancelled screen.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.linecorp.linesdk.LineLogin;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.UnityCalls;
import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.external.TwitterBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.LoginItemView;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.twitter.sdk.android.core.TwitterCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import unityhost.ApiServer;

// Google sign-in and Play Games, Twitter and LINE through their Unity bridges, against their stand-ins (each screen a
// dialog, one test account each) and the platform API stand-in.
@RunWith(RobolectricTestRunner.class)
public class NcSocialUnityTest {
    /**
     * Matches the static bridge methods' signature, so method references such as
     * NcGoogleAuthUnity::loginGoogle can be passed to answer.
     */
    private interface Bridge {
        void call(String object, String method, String callbackId, String json);
    }

    @Before
    public void setUp() throws Exception {
        UnityCalls.startGame();
        // Points the platform API address at ApiServer so the loginVia calls reach it.
        NcMobileSdk.setAddress(Collections.singletonMap("api_url", ApiServer.start()));
        // Here params takes the inner members without braces; Google is initialized with the email
        // read permission.
        NcGoogleSdkUnity.initialize(params("\"readPermissions\":[\"email\"]"));
        NcTwitterSdkUnity.initialize(params(""));
        // Logging out of every provider before each test keeps a session from an earlier test from
        // letting a login call answer without its screen.
        GoogleBridge.get().logout();
        GoogleBridge.get().logoutGames();
        TwitterBridge.get().logout();
    }

    @Test
    public void googleSignInAnswersItsTokenAndLogsInToThePlatform() throws Exception {
        JSONObject signIn = data(answer(NcGoogleAuthUnity::loginGoogle, "", AlertDialog.BUTTON_POSITIVE));
        assertEquals(GoogleSignIn.USER_ID, signIn.getString("user_id"));
        // Button 0 means no screen is expected: once signed in, the token call answers at once
        // with the same token as the sign-in.
        assertEquals(signIn.getString("authn_token"), data(answer(NcGoogleAuthUnity::getGoogleAuthnToken, "", 0)).getString("authn_token"));
        JSONObject session = data(answer(NcGoogleAuthUnity::loginViaGoogle, "", AlertDialog.BUTTON_POSITIVE));
        assertEquals("google-" + GoogleSignIn.USER_ID, session.getString("user_id"));
        assertEquals("google", session.getString("auth_provider_code"));
        assertTrue(answer(NcGoogleAuthUnity::logoutGoogle, "", 0).isNull("error"));
        // After logout the token call shows sign-in again, and tapping negative cancels it with
        // error 9004.
        assertEquals(9004, error(answer(NcGoogleAuthUnity::getGoogleAuthnToken, "", AlertDialog.BUTTON_NEGATIVE)));
    }

    @Test
    public void playGamesLoginStateFollowsItsLoginAndLogout() throws Exception {
        assertFalse(loggedIn(NcGoogleAuthUnity::getGooglePlayGameLoginState));
        answer(NcGoogleAuthUnity::loginGooglePlayGame, "", AlertDialog.BUTTON_POSITIVE);
        assertTrue(loggedIn(NcGoogleAuthUnity::getGooglePlayGameLoginState));
        answer(NcGoogleAuthUnity::logoutGooglePlayGame, "", 0);
        assertFalse(loggedIn(NcGoogleAuthUnity::getGooglePlayGameLoginState));
    }

    @Test
    public void playGamesAchievementsAndLeaderboardsAnswerForThePlayGamesPlayer() throws Exception {
        // Before loginGooglePlayGame the achievement call answers 9000; after it, the same call
        // succeeds.
        assertEquals(9000, error(answer(NcGoogleAchievementUnity::unlockAchievement, "\"achievementId\":\"first_win\"", 0)));
        answer(NcGoogleAuthUnity::loginGooglePlayGame, "", AlertDialog.BUTTON_POSITIVE);
        assertTrue(answer(NcGoogleAchievementUnity::unlockAchievement, "\"achievementId\":\"first_win\"", 0).isNull("error"));
        assertTrue(answer(NcGoogleAchievementUnity::increaseStep, "\"achievementId\":\"collector\",\"steps\":3", 0).isNull("error"));
        assertTrue(answer(NcGoogleLeaderboardUnity::submitScore, "\"leaderboardId\":\"high\",\"score\":1200", 0).isNull("error"));
        // The show calls open a screen that must be dismissed with the positive button before
        // their answer arrives.
        assertTrue(answer(NcGoogleAchievementUnity::showAchievements, "", AlertDialog.BUTTON_POSITIVE).isNull("error"));
        assertTrue(answer(NcGoogleLeaderboardUnity::showLeaderboard, "\"leaderboardId\":\"high\"", AlertDialog.BUTTON_POSITIVE).isNull("error"));
        assertTrue(answer(NcGoogleLeaderboardUnity::showLeaderboards, "", AlertDialog.BUTTON_POSITIVE).isNull("error"));
    }

    @Test
    public void twitterLoginAnswersItsTokenAndUserAndLogsInToThePlatform() throws Exception {
        assertEquals(9000, error(answer(NcTwitterUserUnity::getTwitterUserId, "", 0)));
        JSONObject token = data(answer(NcTwitterAuthUnity::getTwitterAuthToken, "", AlertDialog.BUTTON_POSITIVE));
        // The first token call shows the Twitter screen; the later calls reuse that session
        // without one.
        assertFalse(token.getString("secret").isEmpty());
        assertEquals(token.getString("token"), data(answer(NcTwitterAuthUnity::getTwitterAuthnToken, "", 0)).getString("authn_token"));
        assertEquals(TwitterCore.USER_ID, data(answer(NcTwitterUserUnity::getTwitterUserId, "", 0)).getString("user_id"));
        assertEquals("twitter-" + TwitterCore.USER_ID, data(answer(NcTwitterAuthUnity::loginViaTwitter, "", AlertDialog.BUTTON_POSITIVE)).getString("user_id"));
        assertTrue(loggedIn(NcTwitterAuthUnity::getTwitterLoginState));
        answer(NcTwitterAuthUnity::logoutTwitter, "", 0);
        assertFalse(loggedIn(NcTwitterAuthUnity::getTwitterLoginState));
    }

    @Test
    public void theLoginPickersLineLogsIn() throws Exception {
        NcLineSdkUnity.initialize(params(""));
        // The picker lists LINE and then guest, so child 0 of the grid is the LINE entry.
        NcAuthUnity.showLogin("Obj", "OnLogin", "1", params("\"cancelable\":true,\"handleable\":true,\"loginTypes\":[\"line\",\"guest\"]"));
        Dialog picker = screen();
        ViewGroup grid = picker.findViewById(ResourceUtils.getIdResId(picker.getContext(), "ncmop_login_grid_layout"));
        ((LoginItemView) grid.getChildAt(0)).getLayout().performClick();
        // Clicking LINE opens the LINE login screen, which is accepted here; the picker must be
        // closed afterwards.
        screen();
        tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("line-" + LineLogin.USER_ID, data(UnityCalls.nextResult()).getString("user_id"));
        assertFalse(picker.isShowing());
    }

    @Test
    public void callsBeforeInitializeAnswerNotInitialized() throws Exception {
        // Registering null for the Google auth module removes its callback, after which
        // loginGoogle answers 9002.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, null);
        assertEquals(9002, error(answer(NcGoogleAuthUnity::loginGoogle, "", 0)));
    }

    /** Calls the bridge; when button is not 0, the user taps it on the screen the call shows. The answer to Unity. */
    private static JSONObject answer(Bridge bridge, String params, int button) throws Exception {
        // The object, method and callback id are fixed; the answer is not matched against them.
        bridge.call("Obj", "OnResult", "1", params(params));
        if (button != 0) {
            screen();
            tap(button);
        }
        return UnityCalls.nextResult();
    }

    private static boolean loggedIn(Bridge bridge) throws Exception {
        // Throws JSONException if the answer carries no data object.
        return data(answer(bridge, "", 0)).getBoolean("is_logged_in");
    }

    private static Dialog screen() {
        // Idling runs the work posted to the main looper, so a dialog shown asynchronously exists
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles again so the click's callbacks, and the answer they post, run before nextResult is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        return answer.getJSONObject("data");
    }

    private static int error(JSONObject answer) throws Exception {
        // The numeric code is stored under error.error, beside its domain.
        return answer.getJSONObject("error").getInt("error");
    }

    private static String params(String inner) {
        // params("\"a\":1") gives {"Params":{"a":1}}, and an empty string gives an empty Params
        // object.
        return "{\"Params\":{" + inner + "}}";
    }
}
