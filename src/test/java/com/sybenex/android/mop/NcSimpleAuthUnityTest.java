package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sybenex.aion.legions.of.war.R;
import com.sybenex.android.mop.unity.NcSimpleAuthUnity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcSimpleAuthUnityTest {
    private String login;

    @Before
    public void setUp() throws Exception {
        UnityCalls.startGame();
        UnityCalls.useApiServer();
        // This is the page URL the web view is expected to load, on the local API server.
        login = ApiServer.start() + "/login";
    }

    /** Shows the login page with a parameter; returns its screen. */
    private ActivityController<NcActivity> showLogin() {
        NcSimpleAuthUnity.showLogin("Obj", "OnLogin", "1", "{\"Params\":{\"parameters\":{\"theme\":\"dark\"}}}");
        // Runs the work queued on the main looper, so the activity started by showLogin is
        // recorded before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ActivityController<NcActivity> screen = Robolectric.buildActivity(NcActivity.class,
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity()).setup();
        // The custom parameters come first in the query, then app_id; the trailing & leaves room
        // for further parameters.
        assertTrue(shadowOf((WebView) screen.get().findViewById(R.id.ncmop_webview)).getLastLoadedUrl().startsWith(login + "?theme=dark&app_id=app-1&"));
        return screen;
    }

    @Test
    public void signingInOnTheLoginPageAnswersTheSession() throws Exception {
        ActivityController<NcActivity> screen = showLogin();
        WebView web = screen.get().findViewById(R.id.ncmop_webview);

        // Simulates the page redirecting to the ncmop scheme with a token the server issued for
        // bob in app-1, then tears the screen down before the answer is read.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ncmop://login?authn_token=" + ApiServer.signIn("bob", "app-1"));
        screen.pause().stop().destroy();

        assertEquals("bob", UnityCalls.nextResult().getJSONObject("data").getString("user_id"));
        assertEquals("bob", NcUser.getUserId());
    }
}
