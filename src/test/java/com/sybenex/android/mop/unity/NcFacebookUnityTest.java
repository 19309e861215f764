/*
 * Drives the Facebook bridges through their Unity entry points: SDK setup, login and linking,
 * friends, sharing, user id and app events. Here Facebook's login, invite and share screens appear
 * as AlertDialogs, and one TestAccount is known. A call that needs a screen starts an NcActivity
 * from the game; screen() builds that activity from the intent the game started and returns the
 * latest dialog, and tap() presses a button and runs the main looper so the answer reaches Unity.
 * setUp points the SDK at ApiServer, initializes Facebook with user_friends and logs out, so each
 * test begins with no token. data() and error() read the next message to Unity.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.TestAccount;
import com.facebook.appevents.AppEventsLogger;
import com.sybenex.android.mop.NcActivity;
import com.sybenex.android.mop.NcAuth;
import com.sybenex.android.mop.UnityCalls;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallbackHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import unityhost.ApiServer;

// Facebook through its Unity bridges, against the Facebook stand-in (its screens are dialogs; one test account).
@RunWith(RobolectricTestRunner.class)
public class NcFacebookUnityTest {
    /**
     * The activity the SDK starts NcActivity from; its shadow hands out the intents it started.
     */
    private Activity game;
    /** The NcActivity that hosts the Facebook screen of the last call. */
    private ActivityController<NcActivity> host;

    @Before
    public void startGame() throws Exception {
        game = UnityCalls.startGame();
        // The Unity bridge takes the API address as "apiUrl" inside Params.
        NcMobileSdkUnity.setAddress(params("\"apiUrl\":\"" + ApiServer.start() + "\""));
        NcFacebookSdkUnity.initialize(params("\"readPermissions\":[\"user_friends\"]"));
        // The Facebook token is held process-wide by AccessToken, so logging out keeps a token
        // from an earlier test out of this one.
        FacebookBridge.get().logout();
    }

    @Test
    public void initializeMakesFacebookAWayToLogIn() throws Exception {
        // With null registered as the Facebook auth callback, a "facebook" login answers error
        // 9002; initializing again makes the same login work.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH, null);
        NcAuthUnity.loginViaAuthProviderCode("Obj", "OnLogin", "1", params("\"authProviderCode\":\"facebook\""));
        assertEquals(9002, error().getInt("error"));

        NcFacebookSdkUnity.initialize(params("\"readPermissions\":[\"user_friends\"]"));
        // public_profile comes first, ahead of the read permissions asked for.
        assertEquals(Arrays.asList("public_profile", "user_friends"), FacebookBridge.get().getReadPermissions());
        NcAuthUnity.loginViaAuthProviderCode("Obj", "OnLogin", "2", params("\"authProviderCode\":\"facebook\""));
        tap(screen(), AlertDialog.BUTTON_POSITIVE);
        // The platform user id is "facebook-" followed by the Facebook user id.
        assertEquals("facebook-" + TestAccount.USER_ID, data().getString("user_id"));
    }

    @Test
    public void loginViaFacebookAnswersThePlatformSessionOfTheFacebookAccount() throws Exception {
        NcFacebookAuthUnity.loginViaFacebook("Obj", "OnLogin", "1", params(""));
        tap(screen(), AlertDialog.BUTTON_POSITIVE);
        JSONObject session = data();
        // NcActivity finishes once Facebook has answered.
        assertTrue(host.get().isFinishing());
        assertEquals("facebook", session.getString("auth_provider_code"));
        // The session answered also becomes NcAuth's current session.
        assertEquals(session.getString("session_id"), NcAuth.getCurrentSession().getString("session_id"));
    }

    @Test
    public void linkFacebookLinksTheFacebookAccountToTheSignedInUser() throws Exception {
        NcAuthUnity.loginViaGuest("Obj", "OnLogin", "1", params(""));
        // Reads away the guest login's answer so that the next message is the link's.
        UnityCalls.nextResult();
        NcFacebookAuthUnity.linkFacebook("Obj", "OnResult", "2", params(""));
        tap(screen(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("facebook-" + TestAccount.USER_ID, data().getString("account"));
        NcUserUnity.getAssociatedAuthProviders("Obj", "OnResult", "3", params("\"authProviderCode\":\"facebook\""));
        // After linking, the user has one associated provider for "facebook".
        assertEquals(1, UnityCalls.nextResult().getJSONObject("data").getJSONArray("auth_providers").length());
    }

    @Test
    public void loginFacebookAnswersTheTestAccountsNewTokenOrUserCanceled() throws Exception {
        NcFacebookAuthUnity.loginFacebook("Obj", "OnResult", "1", params(""));
        // The negative button cancels: the answer is 9004 and no access token is set.
        tap(screen(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(host.get().isFinishing());
        assertEquals(9004, error().getInt("error"));
        assertNull(AccessToken.getCurrentAccessToken());

        NcFacebookAuthUnity.loginFacebook("Obj", "OnResult", "2", params(""));
        tap(screen(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.get().isFinishing());
        JSONObject login = data();
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), login.getString("access_token"));
        assertEquals(TestAccount.USER_ID, login.getString("user_id"));
    }

    @Test
    public void getFacebookAccessTokenLogsInWhenThereIsNoToken() throws Exception {
        // setUp logged out, so there is no token and the call has to show the login screen.
        NcFacebookAuthUnity.getFacebookAccessToken("Obj", "OnResult", "1", params(""));
        tap(screen(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), data().getString("access_token"));
    }

    @Test
    public void getFacebookAuthnTokenAnswersTheCurrentTokenWithoutAScreen() throws Exception {
        logIn();
        NcFacebookAuthUnity.getFacebookAuthnToken("Obj", "OnResult", "1", params(""));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), data().getString("authn_token"));
        // With a token already held, the token is answered without any activity being started.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void addFacebookPublishPermissionsLogsInWithThem() throws Exception {
        NcFacebookAuthUnity.addFacebookPublishPermissions("Obj", "OnResult", "1", params("\"publishPermissions\":[\"publish_actions\"]"));
        AlertDialog login = (AlertDialog) screen();
        tap(login, AlertDialog.BUTTON_POSITIVE);
        // The login dialog's message lists the requested publish permissions.
        assertTrue(shadowOf(login).getMessage().toString().contains("asks for: publish_actions"));
        assertEquals(TestAccount.USER_ID, data().getString("user_id"));
    }

    @Test
    public void logoutFacebookEndsTheLoginState() throws Exception {
        logIn();
        NcFacebookAuthUnity.getFacebookLoginState("Obj", "OnResult", "1", params(""));
        assertTrue(data().getBoolean("is_logged_in"));
        NcFacebookAuthUnity.logoutFacebook("Obj", "OnResult", "2", params(""));
        assertTrue(UnityCalls.nextResult().isNull("error"));
        NcFacebookAuthUnity.getFacebookLoginState("Obj", "OnResult", "3", params(""));
        assertFalse(data().getBoolean("is_logged_in"));
    }

    @Test
    public void afterRevokeFacebookAllPermissionsTheTokenNoLongerWorks() throws Exception {
        logIn();
        NcFacebookAuthUnity.revokeFacebookAllPermissions("Obj", "OnResult", "1", params(""));
        assertTrue(UnityCalls.nextResult().isNull("error"));
        // After the revoke, fetching friends with the old token answers 9202.
        NcFacebookFriendUnity.getFacebookFriends("Obj", "OnResult", "2", params("\"pageIndex\":1,\"pageSize\":2"));
        assertEquals(9202, error().getInt("error"));
    }

    @Test
    public void aLoginWhileOfflineAnswersFacebookLoginFail() throws Exception {
        offline();
        NcFacebookAuthUnity.loginFacebook("Obj", "OnResult", "1", params(""));
        // screen() still has to build the NcActivity for the login to run; offline, it answers
        // 9201 without any tap.
        screen();
        assertEquals(9201, error().getInt("error"));
    }

    @Test
    public void getFacebookUserIdAnswersTheLoggedInUser() throws Exception {
        NcFacebookUserUnity.getFacebookUserId("Obj", "OnResult", "1", params(""));
        // With no Facebook login, the user id answers 9000.
        assertEquals(9000, error().getInt("error"));
        logIn();
        NcFacebookUserUnity.getFacebookUserId("Obj", "OnResult", "2", params(""));
        assertEquals(TestAccount.USER_ID, data().getString("user_id"));
    }

    @Test
    public void getFacebookFriendsAnswersAPageOfTheFriendsWhoUseTheApp() throws Exception {
        logIn();
        // With pageSize 2, page 2 holds just one friend.
        NcFacebookFriendUnity.getFacebookFriends("Obj", "OnResult", "1", params("\"pageIndex\":2,\"pageSize\":2"));
        JSONObject friends = data();
        assertEquals(1, friends.getJSONArray("friends").length());
        assertEquals("Dan Test", friends.getJSONArray("friends").getJSONObject(0).getString("name"));
    }

    @Test
    public void showFacebookFriendsForInvitationSendsToTheFilteredFriends() throws Exception {
        logIn();
        // The AppNonUsers filter leaves a single recipient, whose id is answered in "recipients"
        // along with a request id.
        NcFacebookFriendUnity.showFacebookFriendsForInvitation("Obj", "OnResult", "1", params("\"filter\":\"AppNonUsers\""));
        tap(screen(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.get().isFinishing());
        JSONObject request = data();
        assertEquals("[\"100000000000004\"]", request.getJSONArray("recipients").toString());
        assertFalse(request.getString("request_id").isEmpty());
    }

    @Test
    public void showFacebookShareLinkAnswersThePost() throws Exception {
        // In "web" mode the share dialog's message starts with the contentUrl, and the post id
        // answered starts with the test account's id.
        NcFacebookShareUnity.showFacebookShareLink("Obj", "OnResult", "1", params("\"contentUrl\":\"https://example.com/g\",\"dialogMode\":\"web\""));
        AlertDialog dialog = (AlertDialog) screen();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("https://example.com/g"));
        tap(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.get().isFinishing());
        assertTrue(data().getString("post_id").startsWith(TestAccount.USER_ID));
    }

    @Test
    public void anUnknownOrMissingShareModeAnswersInvalidParameter() throws Exception {
        // An unknown "popup" mode and a missing dialogMode both answer 9001.
        NcFacebookShareUnity.showFacebookShareLink("Obj", "OnResult", "1", params("\"contentUrl\":\"https://example.com/g\",\"dialogMode\":\"popup\""));
        assertEquals(9001, error().getInt("error"));
        NcFacebookShareUnity.showFacebookShareLink("Obj", "OnResult", "2", params("\"contentUrl\":\"https://example.com/g\""));
        assertEquals(9001, error().getInt("error"));
    }

    @Test
    public void aShareDialogThatCannotShowAnswersShareLinkFail() throws Exception {
        offline();
        // With no network the "feed" share dialog cannot open: the answer is 9204 with its
        // message, and NcActivity still finishes.
        NcFacebookShareUnity.showFacebookShareLink("Obj", "OnResult", "1", params("\"contentUrl\":\"https://example.com/g\",\"dialogMode\":\"feed\""));
        screen();
        JSONObject error = error();
        assertEquals(9204, error.getInt("error"));
        assertEquals("Can not open ShareDialog.", error.getString("message"));
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void appEventsAreLoggedWithTheirValuesAndParameters() throws Exception {
        // Kept events pile up across tests in the process, so only those logged after this index
        // are compared.
        int before = AppEventsLogger.getKeptEvents().size();
        NcFacebookAppEventLoggerUnity.activateApp(params(""));
        NcFacebookAppEventLoggerUnity.logEvent("Obj", "OnResult", "1", params("\"eventName\":\"level_up\",\"valueToSum\":3,\"parameters\":{\"mode\":\"hard\"}"));
        assertTrue(UnityCalls.nextResult().isNull("error"));
        NcFacebookAppEventLoggerUnity.logPurchase("Obj", "OnResult", "2", params("\"purchaseAmount\":9.99,\"currencyCode\":\"USD\""));
        assertTrue(UnityCalls.nextResult().isNull("error"));
        NcFacebookAppEventLoggerUnity.deactivateApp(params(""));
        // Runs the looper so any event logging queued on the main thread is done before the events
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<JSONObject> events = AppEventsLogger.getKeptEvents();
        // Each event is kept as JSON: "_eventName", then "_valueToSum" when a value is given, then
        // its parameters; a purchase becomes fb_mobile_purchase with the currency under
        // fb_currency.
        assertEquals("[{\"_eventName\":\"fb_mobile_activate_app\"}, {\"_eventName\":\"level_up\",\"_valueToSum\":3,\"mode\":\"hard\"}, "
                        + "{\"_eventName\":\"fb_mobile_purchase\",\"_valueToSum\":9.99,\"fb_currency\":\"USD\"}, {\"_eventName\":\"fb_mobile_deactivate_app\"}]",
                events.subList(before, events.size()).toString());
    }

    @Test
    public void anEventWithoutValueIsLoggedWithoutOne() throws Exception {
        NcFacebookAppEventLoggerUnity.logEvent("Obj", "OnResult", "1", params("\"eventName\":\"tutorial_done\""));
        assertTrue(UnityCalls.nextResult().isNull("error"));
        List<JSONObject> events = AppEventsLogger.getKeptEvents();
        // With no valueToSum, the event has no "_valueToSum" key.
        assertEquals("{\"_eventName\":\"tutorial_done\"}", events.get(events.size() - 1).toString());
    }

    /**
     * Logs in through the login screen and reads away the answer, so the next message belongs to
     * the test's own call.
     */
    private void logIn() throws Exception {
        NcFacebookAuthUnity.loginFacebook("Obj", "OnResult", "0", params(""));
        tap(screen(), AlertDialog.BUTTON_POSITIVE);
        UnityCalls.nextResult();
    }

    /** Starts the NcActivity that the call started, and gives Facebook's screen on it. */
    private Dialog screen() {
        // The first idle lets the call start its activity; getNextStartedActivity then takes that
        // intent off the queue, so each call's screen can be fetched only once.
        shadowOf(Looper.getMainLooper()).idle();
        host = Robolectric.buildActivity(NcActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // The second idle lets the new NcActivity show Facebook's dialog before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Running the looper after the click lets the answer reach Unity and the host activity finish.
     */
    private static void tap(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void offline() {
        // With no active network info set, the device reports no connection.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static JSONObject data() throws Exception {
        return UnityCalls.nextResult().getJSONObject("data");
    }

    private static JSONObject error() throws Exception {
        return UnityCalls.nextResult().getJSONObject("error");
    }

    /**
     * Wraps the fields in the Params object each entry point expects; params("") gives
     * {"Params":{}}.
     */
    private static String params(String inner) {
        return "{\"Params\":{" + inner + "}}";
    }
}
