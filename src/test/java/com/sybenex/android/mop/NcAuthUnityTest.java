/*
 * Drives NcAuthUnity's entry points the way Unity calls them, with an object name, a method name,
 * a callback id and a JSON text holding "Params", and reads each answer with UnityCalls.nextResult
 * as JSON that has data or error. setUp starts the game activity and the API server and points the
 * SDK's api_url and login_web_url at it. Dialog tests find views by resource name, click them and
 * idle the main looper so the posted work runs; web pages are built from the intent the game
 * activity started last. Tokens come from ApiServer.signIn for app id "app-1".
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sybenex.aion.legions.of.war.R;
import com.sybenex.android.mop.internal.GuardianDialog;
import com.sybenex.android.mop.internal.LoginItemView;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcMobileSdkUnity;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unityhost.ApiServer;

// Sign-in and sessions through NcAuthUnity against the platform API stand-in, each answer as Unity receives it.
@RunWith(RobolectricTestRunner.class)
public class NcAuthUnityTest {
    /**
     * Params with no keys, for calls that read nothing from them.
     */
    private static final String NO_PARAMS = "{\"Params\":{}}";

    /**
     * The four-string shape of every NcAuthUnity call, so method references such as
     * NcAuthUnity::login can be passed to answer, data and error.
     */
    private interface Bridge {
        void call(String object, String method, String callbackId, String json);
    }

    /**
     * The started game activity; webPage reads the activities it starts.
     */
    private Activity game;
    private String api;

    @Before
    public void setUp() throws Exception {
        game = UnityCalls.startGame();
        api = ApiServer.start();
        Map<String, String> address = new HashMap<>();
        address.put("api_url", api);
        address.put("login_web_url", api + "/login");
        // Set before any call: every request, and the login page URL checked in signInOnThePage,
        // starts from this api address.
        NcMobileSdk.setAddress(address);
    }

    @Test
    public void loginViaGuestKeepsTheGuestAccountUntilRemoveGuestToken() throws Exception {
        // A guest session has a session id and no session_secret.
        JSONObject first = data(NcAuthUnity::loginViaGuest, "");
        assertEquals("guest", NcAuthUnity.getLastLoggedInAuthProviderCode(NO_PARAMS));
        assertEquals(first.getString("session_id"), NcAuth.getCurrentSession().getString("session_id"));
        assertFalse(NcAuth.getCurrentSession().has("session_secret"));

        // A second guest login gives the same user; removeGuestToken answers true once and false
        // after, and the next guest login makes a new user.
        assertEquals(first.getString("user_id"), data(NcAuthUnity::loginViaGuest, "").getString("user_id"));
        assertTrue(NcAuthUnity.removeGuestToken(NO_PARAMS));
        assertFalse(NcAuthUnity.removeGuestToken(NO_PARAMS));
        assertNotEquals(first.getString("user_id"), data(NcAuthUnity::loginViaGuest, "").getString("user_id"));
    }

    @Test
    public void anAuthnTokenOfTheSessionLogsInOnce() throws Exception {
        signIn("alice");
        // A token for target app "app-1" from the signed-in session, wrapped as the "authnToken"
        // param.
        String token = "\"authnToken\":\"" + data(NcAuthUnity::getAuthnToken, "\"targetAppId\":\"app-1\"").getString("authn_token") + "\"";

        assertEquals("alice", data(NcAuthUnity::tokenLogin, token).getString("user_id"));
        // The same token a second time is refused with 401 in domain 1127, so a token logs in only
        // once.
        JSONObject refused = answer(NcAuthUnity::tokenLogin, token).getJSONObject("error");
        assertEquals(401, refused.getInt("error"));
        assertEquals(1127, refused.getInt("domain"));
    }

    @Test
    public void theProviderCodeReachesTheServerAsAuthRequestMapsIt() throws Exception {
        JSONObject session = data(NcAuthUnity::createSession, token("bea") + ",\"authProviderCode\":\"plaync\"");
        assertEquals("plaync", session.getString("auth_provider_code"));
        // Element 3 of lastRequest is read as the JSON the client sent: the provider code stays
        // off the wire though the session answered carries it, and persistent goes as 1.
        JSONObject sent = new JSONObject(ApiServer.lastRequest()[3]);
        assertFalse(sent.has("auth_provider_code"));
        assertEquals(1, sent.getInt("persistent"));

        assertEquals("line", data(NcAuthUnity::login, token("bea") + ",\"authProviderCode\":\"line\"").getString("auth_provider_code"));
        assertEquals("line", NcAuthUnity.getLastLoggedInAuthProviderCode(NO_PARAMS));
    }

    @Test
    public void sessionCallsActOnTheSignedInSessionUntilLogout() throws Exception {
        // The first user's game account is someone else's to the second user, so updating the
        // session to it is 403, while its own account is accepted.
        String otherAccount = signIn("carl").getString("game_account_id");
        JSONObject session = signIn("cora");
        assertEquals(session.getString("session_id"), data(NcAuthUnity::verifySession, "").getString("session_id"));
        assertEquals(403, error(NcAuthUnity::updateSession, "\"gameAccountId\":\"" + otherAccount + "\""));
        assertEquals(session.getString("game_account_id"),
                data(NcAuthUnity::updateSession, "\"gameAccountId\":\"" + session.getString("game_account_id") + "\"").getString("game_account_id"));

        // Logout clears the local session and ends it on the server, which serverKnows checks.
        data(NcAuthUnity::logout, "");
        assertNull(NcAuth.getCurrentSession());
        assertFalse(serverKnows(session.getString("session_id")));
    }

    @Test
    public void logoutAllEndsEveryLoginOfTheUser() throws Exception {
        // Two logins of one user; logoutAll also ends the first, though the current session is the
        // second.
        String first = signIn("dora").getString("session_id");
        signIn("dora");

        data(NcAuthUnity::logoutAll, "");
        assertNull(NcAuth.getCurrentSession());
        assertFalse(serverKnows(first));
    }

    @Test
    public void moveGameAccountIdTakesTheGameAccountOfThisDevicesGuest() throws Exception {
        // The guest's account is movable until it is moved; after another user signs in,
        // moveGameAccountId puts it on that session, movable turns false and transferAccount to it
        // is refused with 403.
        String guestAccount = data(NcAuthUnity::loginViaGuest, "").getString("game_account_id");
        assertTrue(data(NcAuthUnity::getGameAccountIdMovableState, "").getBoolean("movable"));
        signIn("emma");
        String target = "\"targetGameAccountId\":\"" + guestAccount + "\"";

        assertEquals(guestAccount, data(NcAuthUnity::moveGameAccountId, target).getString("game_account_id"));
        assertEquals(guestAccount, NcAuth.getCurrentSession().getString("game_account_id"));
        assertFalse(data(NcAuthUnity::getGameAccountIdMovableState, "").getBoolean("movable"));
        assertEquals(403, error(NcAuthUnity::transferAccount, target));
    }

    @Test
    public void aTransferCodeMovesItsGameAccountOnce() throws Exception {
        String account = signIn("finn").getString("game_account_id");
        // A transfer code made by one user lets another read and move that account; a second move
        // with the code answers 404.
        String code = "\"transferCode\":\"" + data(NcAuthUnity::createTransferCode, "").getString("transfer_code") + "\"";
        signIn("fred");

        assertEquals(account, data(NcAuthUnity::getGameAccountInfoByTransferCode, code).getString("game_account_id"));
        assertEquals(account, data(NcAuthUnity::moveGameAccountIdByTransferCode, code).getString("game_account_id"));
        assertEquals(404, error(NcAuthUnity::moveGameAccountIdByTransferCode, code));
    }

    @Test
    public void theWebViewCarriesTheSessionAndItsLogoutLinkEndsIt() throws Exception {
        String session = signIn("gina").getString("session_id");
        List<NcResult> webLogouts = new ArrayList<>();
        // The registered callback gets one result for each logout link the web view handles.
        NcAuth.registerWebLogoutCallback(webLogouts::add);
        WebView web = openWebView();
        // With authRequired, the page is loaded with an "Authorization" header of "Session" and
        // the session id.
        assertEquals("Session " + session, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ncmop://logout");
        UnityCalls.waitFor(() -> webLogouts.size() == 1);
        assertTrue(webLogouts.get(0).isSucceed());
        assertNull(NcAuth.getCurrentSession());
        assertFalse(serverKnows(session));

        // After unregistering, the same link leaves the new session alone and the callback gets
        // nothing more.
        signIn("gina");
        NcAuth.unregisterWebLogoutCallback();
        web = openWebView();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ncmop://logout");
        assertEquals("gina", data(NcAuthUnity::verifySession, "").getString("user_id"));
        assertEquals(1, webLogouts.size());
    }

    @Test
    public void aLoginWaitingForAGuardianFinishesWhenTheGuardiansCodeIsVerified() throws Exception {
        // The user is made 12 on the server, so login opens a GuardianDialog instead of answering.
        Dialog dialog = loginUnderAge("hugo");
        click(dialog, "btn_guardian_under_age");
        this.<TextView>view(dialog, "ed_guardian_email").setText("dad@example.com");
        click(dialog, "btn_guardian_send_email");
        // The code field is enabled once the mail is sent.
        UnityCalls.waitFor(() -> this.<TextView>view(dialog, "ed_guardian_code").isEnabled());

        // A code that does not match opens an alert; after it is dismissed the guardian dialog
        // stays and nothing reaches Unity.
        this.<TextView>view(dialog, "ed_guardian_code").setText("000000");
        click(dialog, "btn_guardian_confirm");
        UnityCalls.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("The code does not match.", this.<TextView>view(alert, "txt_guardian_alert_0").getText().toString());
        click(alert, "btn_guardian_alert_confirm");
        assertTrue(dialog.isShowing());
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        // The server keeps the code it mailed to the address; confirming that code finishes the
        // waiting login with the user's data.
        String code = new JSONObject(ApiServer.get("/guardian/v1.0/mails/dad@example.com")).getString("code");
        this.<TextView>view(dialog, "ed_guardian_code").setText(code);
        click(dialog, "btn_guardian_confirm");
        assertEquals("hugo", UnityCalls.nextResult().getJSONObject("data").getString("user_id"));
        // Logging in again afterwards answers directly, without the dialog.
        assertEquals("hugo", data(NcAuthUnity::login, token("hugo") + ",\"authProviderCode\":\"plaync\"").getString("user_id"));
    }

    @Test
    public void aPlayerOfAgeLogsInAndAClosedGuardianDialogCancels() throws Exception {
        // Choosing "more than age" finishes the login at once.
        click(loginUnderAge("ivan"), "btn_guardian_more_than_age");
        assertEquals("ivan", UnityCalls.nextResult().getJSONObject("data").getString("user_id"));

        Dialog dialog = loginUnderAge("ida");
        click(dialog, "btn_guardian_under_age");
        // Closing after choosing "under age" answers USER_CANCELED in domain 1109.
        click(dialog, "btn_guardian_close");
        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error.getInt("error"));
        assertEquals(1109, error.getInt("domain"));
    }

    @Test
    public void showLoginShowsTheAllowedProvidersInTheirOrderAndLogsInTheGuest() throws Exception {
        // An unknown type such as "steam" makes the call answer INVALID_PARAMETER; repeated types
        // show once, and the picker lists the web login item before Guest.
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(NcAuthUnity::showLogin, "\"loginTypes\":[\"guest\",\"steam\"]"));
        Dialog picker = showLogin(true, false, "\"guest\",\"plaync\",\"guest\"");
        assertEquals(Arrays.asList("plaync", "Guest"), providers(picker));

        // Choosing Guest logs a guest in and closes the picker.
        choose(picker, "Guest");
        assertEquals("guest", UnityCalls.nextResult().getJSONObject("data").getString("auth_provider_code"));
        assertFalse(picker.isShowing());
    }

    @Test
    public void showLoginWithPlayncLogsInThroughTheWebLoginPage() throws Exception {
        Dialog picker = showLogin(true, false, "\"plaync\"");
        choose(picker, "plaync");
        // Signing in on the web login page finishes the picker's login with that user.
        signInOnThePage("jack");

        assertEquals("jack", UnityCalls.nextResult().getJSONObject("data").getString("user_id"));
        assertFalse(picker.isShowing());
    }

    @Test
    public void onlyACancelablePickerClosesOnBackOrItsCloseButton() throws Exception {
        // A picker that is not cancelable hides its close button and ignores back; the guest
        // choice closes it, and its answer is taken so it does not reach later checks.
        Dialog picker = showLogin(false, false, "\"guest\"");
        assertEquals(View.GONE, this.<View>view(picker, "ncmop_btn_close").getVisibility());
        back(picker);
        assertTrue(picker.isShowing());
        choose(picker, "Guest");
        UnityCalls.nextResult();

        // A cancelable picker answers USER_CANCELED on back, and an error in domain 1123 from its
        // close button.
        back(showLogin(true, false, "\"guest\""));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), UnityCalls.nextResult().getJSONObject("error").getInt("error"));
        click(showLogin(true, false, "\"guest\""), "ncmop_btn_close");
        assertEquals(1123, UnityCalls.nextResult().getJSONObject("error").getInt("domain"));
        // Each answer was taken by nextResult, so nothing else went to Unity.
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }

    @Test
    public void aFailedLoginShowsTheFailureUnlessTheGameHandlesErrors() throws Exception {
        Dialog picker = showLogin(true, false, "\"plaync\",\"guest\"");
        choose(picker, "plaync");
        // Closing the page fails the login: with handleable false the SDK shows "The login failed.
        // (9004)" itself, keeps the picker open and sends Unity nothing.
        signInOnThePage(null);
        UnityCalls.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("The login failed. (9004)", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(picker.isShowing());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
        choose(picker, "Guest");
        assertEquals("guest", UnityCalls.nextResult().getJSONObject("data").getString("auth_provider_code"));

        // With handleable true the same failure goes to Unity as USER_CANCELED and the picker
        // closes.
        picker = showLogin(true, true, "\"plaync\"");
        choose(picker, "plaync");
        signInOnThePage(null);
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), UnityCalls.nextResult().getJSONObject("error").getInt("error"));
        assertFalse(picker.isShowing());
    }

    @Test
    public void loginPlayncLogsInTheUserOfTheWebLoginPage() throws Exception {
        // loginPlaync opens the web login page directly, with no picker.
        NcAuthUnity.loginPlaync("Obj", "OnLogin", "1", NO_PARAMS);
        signInOnThePage("kate");
        assertEquals("kate", UnityCalls.nextResult().getJSONObject("data").getString("user_id"));
        assertEquals("plaync", NcAuth.getCurrentSession().getString("auth_provider_code"));
    }

    @Test
    public void loginViaPlayncAnswersUserCanceledWhenThePageIsClosed() throws Exception {
        NcAuthUnity.loginViaPlaync("Obj", "OnLogin", "1", NO_PARAMS);
        // Closing the page answers USER_CANCELED in domain 1116.
        signInOnThePage(null);
        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error.getInt("error"));
        assertEquals(1116, error.getInt("domain"));
    }

    @Test
    public void loginViaAuthProviderCodeGoesToTheGuestAccount() throws Exception {
        assertEquals("guest", data(NcAuthUnity::loginViaAuthProviderCode, "\"authProviderCode\":\"guest\"").getString("auth_provider_code"));
    }

    @Test
    public void loginForTransferAccountLogsInTheAccountTheGuestsGameAccountMovesTo() throws Exception {
        String guestAccount = data(NcAuthUnity::loginViaGuest, "").getString("game_account_id");
        // The target provider opens the web login page; once that user is in, transferAccount
        // moves the guest's account to them.
        NcAuthUnity.loginForTransferAccount("Obj", "OnLogin", "1", "{\"Params\":{\"targetAuthProviderCode\":\"plaync\"}}");
        signInOnThePage("lena");
        assertEquals("lena", UnityCalls.nextResult().getJSONObject("data").getString("user_id"));

        assertEquals(guestAccount, data(NcAuthUnity::transferAccount, "\"targetGameAccountId\":\"" + guestAccount + "\"").getString("game_account_id"));
    }

    private Dialog loginUnderAge(String user) throws Exception {
        // The age is put on the user record before login, which makes login wait for a guardian.
        ApiServer.put("/users/v1.0/users/" + user, "{\"age\":12}");
        NcAuthUnity.login("Obj", "OnLogin", "1", "{\"Params\":{" + token(user) + ",\"authProviderCode\":\"plaync\"}}");
        // The dialog is shown on the main thread, so the test waits for it instead of reading it
        // at once.
        UnityCalls.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GuardianDialog);
        return ShadowDialog.getLatestDialog();
    }

    private WebView openWebView() throws Exception {
        // authRequired is what puts the session header on the page, checked in the web view test.
        NcMobileSdkUnity.openWebView("Obj", "OnWebView", "2", "{\"Params\":{\"url\":\"https://example.com/account\",\"authRequired\":true}}");
        return webView(webPage());
    }

    /** The web view screen the SDK started last. */
    private ActivityController<NcActivity> webPage() throws Exception {
        // Waits until the game has started an activity, then builds NcActivity from its intent;
        // getNextStartedActivity consumes the intent, so the next call sees the next page.
        UnityCalls.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(NcActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    private static WebView webView(ActivityController<NcActivity> page) {
        return page.get().findViewById(R.id.ncmop_webview);
    }

    /** The web login page: the user signs in (or, for null, closes the page), and the screen goes. */
    private void signInOnThePage(String user) throws Exception {
        ActivityController<NcActivity> page = webPage();
        assertEquals(api + "/login?app_id=app-1&redirect_uri=ncmop%3A%2F%2Flogin", shadowOf(webView(page)).getLastLoadedUrl());
        if (user == null) {
            page.get().findViewById(R.id.btn_webview_close).performClick();
        } else {
            shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), "ncmop://login?authn_token=" + ApiServer.signIn(user, "app-1"));
        }
        // Either way the page finishes itself; the controller then takes it through pause, stop
        // and destroy.
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
    }

    private Dialog showLogin(boolean cancelable, boolean handleable, String loginTypes) throws Exception {
        NcAuthUnity.showLogin("Obj", "OnLogin", "1", "{\"Params\":{\"cancelable\":" + cancelable + ",\"handleable\":" + handleable
                + ",\"loginTypes\":[" + loginTypes + "]}}");
        // Waits for a showing dialog with the login grid, so an earlier dialog or alert is not
        // taken for the picker.
        UnityCalls.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && view(ShadowDialog.getLatestDialog(), "ncmop_login_grid_layout") != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The provider names of the picker, in order. */
    private List<String> providers(Dialog picker) {
        List<String> names = new ArrayList<>();
        ViewGroup grid = view(picker, "ncmop_login_grid_layout");
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child is a LoginItemView whose layout is the TextView with the provider
            // name.
            names.add(((TextView) ((LoginItemView) grid.getChildAt(i)).getLayout()).getText().toString());
        }
        return names;
    }

    private void choose(Dialog picker, String provider) {
        ViewGroup grid = view(picker, "ncmop_login_grid_layout");
        ((LoginItemView) grid.getChildAt(providers(picker).indexOf(provider))).getLayout().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <V> V view(Dialog dialog, String id) {
        // Resolves the id by name; null when the dialog has no such view, which the wait in
        // showLogin relies on.
        return (V) dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), id));
    }

    private static void back(Dialog dialog) {
        // A back press is a key down then a key up; the dialog reacts only to the pair.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(Dialog dialog, String id) {
        this.<View>view(dialog, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the server still takes the session id (kept as this device's session to ask it). */
    private static boolean serverKnows(String session) throws Exception {
        // Stores the id as the device's session so verifySession asks the server about it; the id
        // stays stored afterwards, and a null error means the server still took it.
        NcPreference.setSession(session);
        return answer(NcAuthUnity::verifySession, "").isNull("error");
    }

    private static String token(String user) throws Exception {
        // Wraps a new token as the "authnToken" param, ready to be joined with other params by a
        // comma.
        return "\"authnToken\":\"" + ApiServer.signIn(user, "app-1") + "\"";
    }

    private static JSONObject signIn(String user) throws Exception {
        return data(NcAuthUnity::login, token(user) + ",\"authProviderCode\":\"plaync\"");
    }

    private static JSONObject answer(Bridge bridge, String params) throws Exception {
        // Params go inside {"Params":{...}} with callback id "1"; nextResult returns the next
        // message sent to Unity, parsed as JSON.
        bridge.call("Obj", "OnResult", "1", "{\"Params\":{" + params + "}}");
        return UnityCalls.nextResult();
    }

    private static JSONObject data(Bridge bridge, String params) throws Exception {
        return answer(bridge, params).getJSONObject("data");
    }

    private static int error(Bridge bridge, String params) throws Exception {
        return answer(bridge, params).getJSONObject("error").getInt("error");
    }
}
