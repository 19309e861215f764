/*
 * Calls NcConfigurationUnity's static entry points as Unity would, with JSON whose "Params" object
 * holds the arguments, and reads answers from the messages sent to Unity. setUp starts the game
 * with app "app-1" and points the configuration server URL at a freshly started ApiServer; each
 * test fills the paths it needs with ApiServer.put before the call. Asynchronous calls answer with
 * JSON carrying the caller's "_callbackId" and either "data" or "error", while
 * getConfigurationServerUrl returns its value directly. The maintenance notice test also drives
 * the dialog the SDK shows and checks that the answer follows its closing.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.sybenex.android.mop.NcAlertDialog;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.UnityCalls;
import com.sybenex.android.mop.utils.ResourceUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcConfigurationUnityTest {
    private String config;

    @Before
    public void setUp() throws Exception {
        UnityCalls.startGame();
        config = ApiServer.start();
        // The URL is SDK-wide state, so setUp sets it again for every test.
        NcConfigurationUnity.setConfigurationServerUrl("{\"Params\":{\"configurationServerUrl\":\"" + config + "\"}}");
    }

    @Test
    public void setsAndGetsTheServerUrl() {
        assertEquals(config, NcConfigurationUnity.getConfigurationServerUrl("{\"Params\":{}}"));
        // Input that is not JSON, such as "{", returns the empty string instead of throwing.
        assertEquals("", NcConfigurationUnity.getConfigurationServerUrl("{"));
    }

    @Test
    public void getConfigurationAnswersTheNamedFieldsOfThePolicy() throws Exception {
        // The policy path ends in the app id that startGame passed to initialize.
        ApiServer.put("/MobileAppConfigSdk/app/policy/app-1", "{\"patch\":\"1.2\",\"notice\":\"n\"}");

        // customFieldKeys names the fields to keep: "notice" is in the policy but not asked for,
        // so the answer holds only "patch".
        NcConfigurationUnity.getConfiguration("Obj", "OnConfig", "7",
                "{\"Params\":{\"appVersion\":\"1.0\",\"customFieldKeys\":[\"patch\"]}}");

        JSONObject result = UnityCalls.nextResult();
        assertEquals("7", result.getString("_callbackId"));
        assertEquals("{\"patch\":\"1.2\"}", result.getJSONObject("data").toString());
    }

    @Test
    public void getConfigurationOfAnUnknownAppAnswersTheServersError() throws Exception {
        // Re-initializing with an app id that has no policy on ApiServer; the answer carries 404
        // as "error" and 1701 as "domain".
        NcMobileSdk.initialize(UnityPlayer.currentActivity, "app-none", "sig-1", "1.0");

        NcConfigurationUnity.getConfiguration("Obj", "OnConfig", "8", "{\"Params\":{\"appVersion\":\"1.0\"}}");

        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        assertEquals(1701, error.getInt("domain"));
        assertEquals(404, error.getInt("error"));
    }

    @Test
    public void getMaintenanceInfoAnswersTheNoticeInTheLanguage() throws Exception {
        // The maintenance path ends in the app id and then the languageCode from Params.
        ApiServer.put("/MobileAppConfigSdk/app/policy/maintenance/app-1/ko", "{\"message\":\"m-ko\"}");

        NcConfigurationUnity.getMaintenanceInfo("Obj", "OnInfo", "9", "{\"Params\":{\"appVersion\":\"1.0\",\"languageCode\":\"ko\"}}");

        assertEquals("m-ko", UnityCalls.nextResult().getJSONObject("data").getString("message"));
    }

    @Test
    public void showMaintenanceInfoAnswersWhenTheNoticeIsClosed() throws Exception {
        ApiServer.put("/MobileAppConfigSdk/app/policy/maintenance/app-1/en", "{\"title\":\"T\",\"message\":\"Down till 10\"}");

        NcConfigurationUnity.showMaintenanceInfo("Obj", "OnShow", "10", "{\"Params\":{\"appVersion\":\"1.0\",\"languageCode\":\"en\"}}");
        // The dialog appears only after the fetch answers, so waitFor keeps running the main
        // looper until it is the latest dialog.
        UnityCalls.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NcAlertDialog);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), "dialog_message"));
        assertEquals("Down till 10", message.getText().toString());
        // The answer is sent only once the confirm button closes the notice, which is why
        // nextResult follows the click.
        dialog.findViewById(ResourceUtils.getIdResId(dialog.getContext(), "btn_confirm")).performClick();

        assertFalse(dialog.isShowing());
        assertEquals("Down till 10", UnityCalls.nextResult().getJSONObject("data").getString("message"));
    }

    @Test
    public void malformedJsonAnswersInvalidJsonData() throws Exception {
        // Input that is not JSON answers INVALID_JSON_DATA with 1703 as domain, not the 1701 seen
        // for getConfiguration's server error.
        NcConfigurationUnity.getMaintenanceInfo("Obj", "OnInfo", "11", "not json");

        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error.getInt("error"));
        assertEquals(1703, error.getInt("domain"));
    }
}
