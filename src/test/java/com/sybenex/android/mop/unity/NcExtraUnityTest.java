/*
 * Calls NcExtraUnity's entry points as Unity would, each after setUp has started the game and
 * signed a new user in against ApiServer. Each test reads the "data" answer from the next message
 * to Unity and, where the SDK posts to the platform, what ApiServer stored. The review prompt
 * shows as an NcAlertDialog, whose views are found by resource names.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sybenex.android.mop.NcAlertDialog;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.UnityCalls;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcExtraUnityTest {
    /**
     * The %s fills in the abuser's id; the channelId of 7 comes back as "channel_id" in the
     * report's answer.
     */
    private static final String REPORT = "{\"Params\":{\"categoryType\":2,\"actorType\":1,\"channelId\":7,"
            + "\"reporterInfo\":{\"id\":\"me\"},\"abuserInfo\":{\"id\":\"%s\"},\"extraData\":{\"chat\":\"...\"}}}";

    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = UnityCalls.startGame();
        // signIn also points the SDK at ApiServer, so the calls below read the paths set with
        // ApiServer.put.
        UnityCalls.signIn();
    }

    private static JSONObject data() throws Exception {
        return UnityCalls.nextResult().getJSONObject("data");
    }

    @Test
    public void showGoodReviewsShowsThePromptAndOpensTheStoreWhenTheUserRates() throws Exception {
        ApiServer.put("/good_reviews/v1.0/policy", "{\"title\":\"Enjoying it?\",\"message\":\"Rate us\",\"store_url\":\"https://store.test/app\"}");

        NcExtraUnity.showGoodReviews("Obj", "OnReview", "1", "{\"Params\":{}}");
        // The prompt is shown later on the main looper, so the wait needs it both to exist and to
        // be showing.
        UnityCalls.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NcAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Enjoying it?", ((TextView) dialog.findViewById(ResourceUtils.getIdResId(game, "dialog_title"))).getText().toString());
        // Confirming closes the prompt, answers "reviewed" true and starts a VIEW intent for the
        // policy's store_url from the game activity.
        dialog.findViewById(ResourceUtils.getIdResId(game, "btn_confirm")).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(data().getBoolean("reviewed"));
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.test/app", store.getDataString());
    }

    @Test
    public void reportSendsTheReportAndGetReportingStateAnswersTheState() throws Exception {
        // Asked before any report is sent, the state answers not restricted.
        NcExtraUnity.getReportingState("Obj", "OnState", "2", String.format(REPORT, "troll"));
        assertFalse(data().getBoolean("restricted"));

        NcExtraUnity.report("Obj", "OnReport", "3", String.format(REPORT, "troll"));
        assertEquals(7, data().getInt("channel_id"));
    }

    @Test
    public void getGeoLocationAnswersWhereThePlatformPlacesTheDevice() throws Exception {
        ApiServer.put("/geolocations/v1.0/me", "{\"country\":\"KR\",\"city\":\"Seoul\"}");

        NcExtraUnity.getGeoLocation("Obj", "OnGeo", "7", "{\"Params\":{}}");

        assertEquals("Seoul", data().getString("city"));
    }

    @Test
    public void sendDeviceFactorSendsTheDeviceId() throws Exception {
        NcExtraUnity.sendDeviceFactor("Obj", "OnFactor", "8", "{\"Params\":{}}");

        assertEquals(NcMobileSdk.getDeviceId(), data().getString("device_id"));
        // ApiServer keeps the body posted to this path, so the device id sent can be compared with
        // the SDK's own.
        assertEquals(NcMobileSdk.getDeviceId(), new JSONObject(ApiServer.get("/device_id/v1.0/devices")).getString("device_id"));
    }
}
