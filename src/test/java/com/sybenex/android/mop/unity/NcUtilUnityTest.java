/*
 * Checks NcUtilUnity: emulator detection from the Build fingerprint, opening this app's system
 * settings screen, the advertising id lookup, and the answers to malformed input. There is no
 * shared setup, so each test starts its own game activity.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.sybenex.android.mop.UnityCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class NcUtilUnityTest {

    @Test
    public void anEmulatorIsToldByItsBuild() {
        UnityCalls.startGame();
        assertFalse(NcUtilUnity.checkAndroidEmulator());
        // Robolectric's default fingerprint is not detected as an emulator; a generic sdk_gphone
        // fingerprint makes the check return true.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        assertTrue(NcUtilUnity.checkAndroidEmulator());
    }

    @Test
    public void openAppSettingsStartsThisAppsSettingsScreen() throws Exception {
        Activity activity = UnityCalls.startGame();

        NcUtilUnity.openAppSettings("Obj", "OnSettings", "5", "{\"Params\":{}}");

        JSONObject result = UnityCalls.nextResult();
        assertEquals("5", result.getString("_callbackId"));
        assertTrue(result.isNull("error"));
        // The started intent targets this package's details screen through a package: URI.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void getAdvertisingIdAnswersTheDevicesAdId() throws Exception {
        UnityCalls.startGame();

        NcUtilUnity.getAdvertisingId("Obj", "OnAdId", "6", "{\"Params\":{}}");

        JSONObject data = UnityCalls.nextResult().getJSONObject("data");
        // The id has 36 characters, the length of a hyphenated UUID string, and ad tracking is not
        // limited.
        assertEquals(36, data.getString("advertising_id").length());
        assertFalse(data.getBoolean("is_limit_ad_tracking_enabled"));
    }

    @Test
    public void malformedJsonAnswersInvalidJsonDataOrEmpty() throws Exception {
        UnityCalls.startGame();
        // Synchronous calls answer an empty string to malformed JSON.
        assertEquals("", NcUtilUnity.getTimeZoneOffset("{"));

        // A numeric extraData makes the call answer error 9003 instead of data.
        NcUtilUnity.getAdvertisingId("Obj", "OnAdId", "8", "{\"Params\":{\"extraData\":3}}");
        assertEquals(9003, UnityCalls.nextResult().getJSONObject("error").getInt("error"));
    }
}
