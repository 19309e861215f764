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
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sybenex.aion.legions.of.war.R;
import com.sybenex.android.mop.internal.GuardianDialog;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcMobileSdkUnity;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unityhost.ApiServer;

// Sign-in and sessions through NcAuthUnity against the platform API stand-in, each answer as Unity receives it.
@RunWith(RobolectricTestRunner.class)
public class NcAuthUnityTest {
    private static final String NO_PARAMS = "{\"Params\":{}}";

    private interface Bridge {
        void call(String object, String method, String callbackId, String json);
    }

    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = UnityCalls.startGame();
        NcMobileSdk.setAddress(Collections.singletonMap("api_url", ApiServer.start()));
    }

    @Test
    public void loginViaGuestKeepsTheGuestAccountUntilRemoveGuestToken() throws Exception {
        JSONObject first = data(NcAuthUnity::loginViaGuest, "");
        assertEquals("guest", NcAuthUnity.getLastLoggedInAuthProviderCode(NO_PARAMS));
        assertEquals(first.getString("session_id"), NcAuth.getCurrentSession().getString("session_id"));
        assertFalse(NcAuth.getCurrentSession().has("session_secret"));

        assertEquals(first.getString("user_id"), data(NcAuthUnity::loginViaGuest, "").getString("user_id"));
        assertTrue(NcAuthUnity.removeGuestToken(NO_PARAMS));
        assertFalse(NcAuthUnity.removeGuestToken(NO_PARAMS));
        assertNotEquals(first.getString("user_id"), data(NcAuthUnity::loginViaGuest, "").getString("user_id"));
    }

    @Test
    public void anAuthnTokenOfTheSessionLogsInOnce() throws Exception {
        signIn("alice");
        String token = "\"authnToken\":\"" + data(NcAuthUnity::getAuthnToken, "\"targetAppId\":\"app-1\"").getString("authn_token") + "\"";

        assertEquals("alice", data(NcAuthUnity::tokenLogin, token).getString("user_id"));
        JSONObject refused = answer(NcAuthUnity::tokenLogin, token).getJSONObject("error");
        assertEquals(401, refused.getInt("error"));
        assertEquals(1127, refused.getInt("domain"));
    }

    @Test
    public void theProviderCodeReachesTheServerAsAuthRequestMapsIt() throws Exception {
        JSONObject session = data(NcAuthUnity::createSession, token("bea") + ",\"authProviderCode\":\"plaync\"");
        assertEquals("plaync", session.getString("auth_provider_code"));
        JSONObject sent = new JSONObject(ApiServer.lastRequest()[3]);
        assertFalse(sent.has("auth_provider_code"));
        assertEquals(1, sent.getInt("persistent"));

        assertEquals("line", data(NcAuthUnity::login, token("bea") + ",\"authProviderCode\":\"line\"").getString("auth_provider_code"));
        assertEquals("line", NcAuthUnity.getLastLoggedInAuthProviderCode(NO_PARAMS));
    }

    @Test
    public void sessionCallsActOnTheSignedInSessionUntilLogout() throws Exception {
        String otherAccount = signIn("carl").getString("game_account_id");
        JSONObject session = signIn("cora");
        assertEquals(session.getString("session_id"), data(NcAuthUnity::verifySession, "").getString("session_id"));
        assertEquals(403, error(NcAuthUnity::updateSession, "\"gameAccountId\":\"" + otherAccount + "\""));
        assertEquals(session.getString("game_account_id"),
                data(NcAuthUnity::updateSession, "\"gameAccountId\":\"" + session.getString("game_account_id") + "\"").getString("game_account_id"));

        data(NcAuthUnity::logout, "");
        assertNull(NcAuth.getCurrentSession());
        assertFalse(serverKnows(session.getString("session_id")));
    }

    @Test
    public void logoutAllEndsEveryLoginOfTheUser() throws Exception {
        String first = signIn("dora").getString("session_id");
        signIn("dora");

        data(NcAuthUnity::logoutAll, "");
        assertNull(NcAuth.getCurrentSession());
        assertFalse(serverKnows(first));
    }

    @Test
    public void moveGameAccountIdTakesTheGameAccountOfThisDevicesGuest() throws Exception {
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
        NcAuth.registerWebLogoutCallback(webLogouts::add);
        WebView web = openWebView();
        assertEquals("Session " + session, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ncmop://logout");
        UnityCalls.waitFor(() -> webLogouts.size() == 1);
        assertTrue(webLogouts.get(0).isSucceed());
        assertNull(NcAuth.getCurrentSession());
        assertFalse(serverKnows(session));

        signIn("gina");
        NcAuth.unregisterWebLogoutCallback();
        web = openWebView();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ncmop://logout");
        assertEquals("gina", data(NcAuthUnity::verifySession, "").getString("user_id"));
        assertEquals(1, webLogouts.size());
    }

    @Test
    public void aLoginWaitingForAGuardianFinishesWhenTheGuardiansCodeIsVerified() throws Exception {
        Dialog dialog = loginUnderAge("hugo");
        click(dialog, "btn_guardian_under_age");
        this.<TextView>view(dialog, "ed_guardian_email").setText("dad@example.com");
        click(dialog, "btn_guardian_send_email");
        UnityCalls.waitFor(() -> this.<TextView>view(dialog, "ed_guardian_code").isEnabled());

        this.<TextView>view(dialog, "ed_guardian_code").setText("000000");
        click(dialog, "btn_guardian_confirm");
        UnityCalls.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("The code does not match.", this.<TextView>view(alert, "txt_guardian_alert_0").getText().toString());
        click(alert, "btn_guardian_alert_confirm");
        assertTrue(dialog.isShowing());
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        String code = new JSONObject(ApiServer.get("/guardian/v1.0/mails/dad@example.com")).getString("code");
        this.<TextView>view(dialog, "ed_guardian_code").setText(code);
        click(dialog, "btn_guardian_confirm");
        assertEquals("hugo", UnityCalls.nextResult().getJSONObject("data").getString("user_id"));
        assertEquals("hugo", data(NcAuthUnity::login, token("hugo") + ",\"authProviderCode\":\"plaync\"").getString("user_id"));
    }

    @Test
    public void aPlayerOfAgeLogsInAndAClosedGuardianDialogCancels() throws Exception {
        click(loginUnderAge("ivan"), "btn_guardian_more_than_age");
        assertEquals("ivan", UnityCalls.nextResult().getJSONObject("data").getString("user_id"));

        Dialog dialog = loginUnderAge("ida");
        click(dialog, "btn_guardian_under_age");
        click(dialog, "btn_guardian_close");
        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error.getInt("error"));
        assertEquals(1109, error.getInt("domain"));
    }

    private Dialog loginUnderAge(String user) throws Exception {
        ApiServer.put("/users/v1.0/users/" + user, "{\"age\":12}");
        NcAuthUnity.login("Obj", "OnLogin", "1", "{\"Params\":{" + token(user) + ",\"authProviderCode\":\"plaync\"}}");
        UnityCalls.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GuardianDialog);
        return ShadowDialog.getLatestDialog();
    }

    private WebView openWebView() throws Exception {
        NcMobileSdkUnity.openWebView("Obj", "OnWebView", "2", "{\"Params\":{\"url\":\"https://example.com/account\",\"authRequired\":true}}");
        UnityCalls.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(NcActivity.class, shadowOf(game).getNextStartedActivity()).setup().get()
                .findViewById(R.id.ncmop_webview);
    }

    @SuppressWarnings("unchecked")
    private <V> V view(Dialog dialog, String id) {
        return (V) dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), id));
    }

    private void click(Dialog dialog, String id) {
        this.<View>view(dialog, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the server still takes the session id (kept as this device's session to ask it). */
    private static boolean serverKnows(String session) throws Exception {
        NcPreference.setSession(session);
        return answer(NcAuthUnity::verifySession, "").isNull("error");
    }

    private static String token(String user) throws Exception {
        return "\"authnToken\":\"" + ApiServer.signIn(user, "app-1") + "\"";
    }

    private static JSONObject signIn(String user) throws Exception {
        return data(NcAuthUnity::login, token(user) + ",\"authProviderCode\":\"plaync\"");
    }

    private static JSONObject answer(Bridge bridge, String params) throws Exception {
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
