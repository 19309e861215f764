/*
 * Checks the static NcMobileSdkUnity bridge, whose calls take JSON with their arguments under a
 * "Params" key. Each call either returns a value directly or answers later through
 * UnityCalls.nextResult(). Every test starts a game activity first, so the bridge has a current
 * activity and application context to read from. The tests cover identity values kept by
 * initialize, device facts read from Robolectric shadows (telephony, locale, time zone), settings
 * that reach NcEnvironment, and configuration calls served by ApiServer. Malformed JSON such as
 * "{" is expected to leave stored values unchanged and answer an empty string or an error domain.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.UnityCalls;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcMobileSdkUnityTest {
    /**
     * Wrapper with an empty parameter object, used for getters that need no arguments.
     */
    private static final String NO_PARAMS = "{\"Params\":{}}";
    private Activity activity;

    /**
     * Wraps a whole JSON value as the Params member: params("{\"a\":1}") gives {"Params":{"a":1}}.
     * The argument must carry its own braces, unlike the inner-members helpers in the other tests.
     */
    private static String params(String json) {
        return "{\"Params\":" + json + "}";
    }

    @Before
    public void setUp() {
        // The started activity is kept so tests can compare its application context and reach its
        // system services.
        activity = UnityCalls.startGame();
    }

    @Test
    public void initializeKeepsTheAppsIdentityAndContext() {
        NcMobileSdkUnity.initialize(params("{\"targetAppId\":\"app-9\",\"appSignature\":\"s9\",\"appVersion\":\"2.0\"}"));

        assertEquals("app-9", NcMobileSdkUnity.getAppId(NO_PARAMS));
        assertEquals("s9", NcMobileSdkUnity.getAppSignature(NO_PARAMS));
        assertEquals("2.0", NcMobileSdkUnity.getAppVersion(NO_PARAMS));
        assertSame(activity.getApplicationContext(), NcMobileSdkUnity.getApplicationContext());
        // The SDK version stays "1.0.0" whatever app version initialize was given.
        assertEquals("1.0.0", NcMobileSdkUnity.getSdkVersion(NO_PARAMS));

        NcMobileSdkUnity.updateAppVersion(params("{\"appVersion\":\"2.1\"}"));
        assertEquals("2.1", NcMobileSdkUnity.getAppVersion(NO_PARAMS));
        // A malformed body is ignored rather than clearing the stored version, so "2.1" survives.
        NcMobileSdkUnity.updateAppVersion("{");
        assertEquals("2.1", NcMobileSdkUnity.getAppVersion(NO_PARAMS));
        // Getters given malformed JSON answer an empty string instead of throwing.
        assertEquals("", NcMobileSdkUnity.getAppId("{"));
    }

    @Test
    public void setApplicationContextTakesTheCurrentActivitysApplication() {
        // Clearing the SDK's context first proves that setApplicationContext reads it again from
        // the current activity instead of keeping the one set earlier.
        NcMobileSdk.setApplicationContextInternal(null);
        NcMobileSdkUnity.setApplicationContext();
        assertSame(activity.getApplicationContext(), NcMobileSdkUnity.getApplicationContext());
    }

    @Test
    public void theDeviceIdIsKeptForTheInstall() {
        String id = NcMobileSdkUnity.getDeviceId(NO_PARAMS);
        // The id has 32 characters, and a second call returns the same value, so it is stored
        // rather than made anew on each call.
        assertEquals(32, id.length());
        assertEquals(id, NcMobileSdkUnity.getDeviceId(NO_PARAMS));
    }

    @Test
    public void theLanguageIsTheGamesOrElseTheDevices() {
        assertEquals(Locale.getDefault().getLanguage(), NcMobileSdkUnity.getDeviceLanguageCode(NO_PARAMS));
        NcMobileSdkUnity.setLanguageCode(params("{\"languageCode\":\"ko\"}"));
        assertEquals("ko", NcMobileSdkUnity.getLanguageCode(NO_PARAMS));
        // An empty languageCode is ignored, leaving the earlier "ko".
        NcMobileSdkUnity.setLanguageCode(params("{\"languageCode\":\"\"}"));
        assertEquals("ko", NcMobileSdkUnity.getLanguageCode(NO_PARAMS));
    }

    @Test
    public void countryCodesComeFromTheSimTheNetworkOrTheRegion() {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow ISO codes are lowercase, and the bridge is expected to return them
        // uppercased; refreshCountryCode prefers the SIM country and falls back to the network one
        // once the SIM code is empty.
        shadowOf(tm).setSimCountryIso("kr");
        shadowOf(tm).setNetworkCountryIso("jp");

        assertEquals("KR", NcMobileSdkUnity.getSimCountryCode(NO_PARAMS));
        assertEquals("JP", NcMobileSdkUnity.getMobileCountryCode(NO_PARAMS));
        assertEquals("KR", NcMobileSdkUnity.refreshCountryCode(NO_PARAMS));
        shadowOf(tm).setSimCountryIso("");
        assertEquals("JP", NcMobileSdkUnity.refreshCountryCode(NO_PARAMS));

        // A set region overrides the detected country, and a null region removes the override, so
        // the getter returns to "JP", the network code detected last.
        NcMobileSdkUnity.setRegion(params("{\"region\":\"KOR\"}"));
        assertEquals("KOR", NcMobileSdkUnity.getCountryCode(NO_PARAMS));
        NcMobileSdkUnity.setRegion(params("{\"region\":null}"));
        assertEquals("JP", NcMobileSdkUnity.getCountryCode(NO_PARAMS));
    }

    @Test
    public void smsIsAvailableOnASmsDeviceUntilReceptionIsTurnedOff() {
        // isSmsAvailable needs both the device's SMS capability and reception turned on.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        NcMobileSdkUnity.setSmsReceptionEnabled(params("{\"enable\":true}"));
        assertTrue(NcMobileSdkUnity.isSmsAvailable(NO_PARAMS));

        NcMobileSdkUnity.setSmsReceptionEnabled(params("{\"enable\":false}"));
        assertFalse(NcMobileSdkUnity.isSmsAvailable(NO_PARAMS));
    }

    @Test
    public void settingsReachTheSdksEnvironment() throws Exception {
        NcMobileSdkUnity.setEnableLog(params("{\"isShow\":true}"));
        assertTrue(NcEnvironment.get().getCurrentEnableLog());
        NcMobileSdkUnity.setEnableLog(params("{\"isShow\":false}"));
        assertFalse(NcEnvironment.get().getCurrentEnableLog());

        NcMobileSdkUnity.setAddress(params("{\"apiUrl\":\"http://api.test\",\"loginWebUrl\":\"http://login.test\"}"));
        assertEquals("http://api.test", NcEnvironment.get().getApiUrl());
        assertEquals("http://login.test", NcEnvironment.get().getLoginWebUrl());

        NcMobileSdkUnity.setConfigurationServerUrl(params("{\"configurationServerUrl\":\"http://cfg.test\",\"bucketName\":\"b\"}"));
        assertEquals("http://cfg.test", NcMobileSdkUnity.getConfigurationServerUrl(NO_PARAMS));

        // setEnvironment returns true for an object holding a value such as adid and false for an
        // empty object. The empty object does not erase the stored adid, as the getEnvironment
        // check below shows.
        assertTrue(NcMobileSdkUnity.setEnvironment(params("{\"environment\":{\"adid\":\"a-1\"}}")));
        assertFalse(NcMobileSdkUnity.setEnvironment(params("{\"environment\":{}}")));
        assertEquals("a-1", new JSONObject(NcMobileSdkUnity.getEnvironment(NO_PARAMS)).getString("adid"));
        assertEquals("", NcMobileSdkUnity.getEnvironment("{"));

        NcMobileSdkUnity.setForceErrorPayComplete(true);
        assertTrue(NcMobileSdk.isForceErrorPayComplete());
        // Reset so the forced pay error does not carry over into other tests through the static
        // SDK state.
        NcMobileSdkUnity.setForceErrorPayComplete(false);
    }

    @Test
    public void theTimeZoneOffsetIsTheDevicesNow() {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is process-wide, so it is restored in finally even when an
        // assertion fails.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // Kolkata is UTC+5:30, which shows that minutes are kept; the fixed GMT-03:00 zone
            // then shows the minus sign and zero padding.
            assertEquals("+05:30", NcMobileSdkUnity.getTimeZoneOffset(NO_PARAMS));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:00"));
            assertEquals("-03:00", NcMobileSdkUnity.getTimeZoneOffset(NO_PARAMS));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void configurationCallsAnswerInTheSdksDomain() throws Exception {
        // start returns the server's base URL, which is used as the configuration server address.
        String config = ApiServer.start();
        ApiServer.put("/MobileAppConfigSdk/app/policy/app-1", "{\"patch\":\"3\"}");
        ApiServer.put("/MobileAppConfigSdk/app/policy/maintenance/app-1/ja", "{\"message\":\"m-ja\"}");
        NcMobileSdkUnity.setConfigurationServerUrl(params("{\"configurationServerUrl\":\"" + config + "\"}"));

        // Bridge calls take the Unity object name, method name, callback id and JSON;
        // customFieldKeys picks "patch" out of the policy stored above.
        NcMobileSdkUnity.getConfiguration("Obj", "OnConfig", "1", params("{\"appVersion\":\"1.0\",\"customFieldKeys\":[\"patch\"]}"));
        assertEquals("3", UnityCalls.nextResult().getJSONObject("data").getString("patch"));

        NcMobileSdkUnity.getMaintenanceInfo("Obj", "OnInfo", "2", params("{\"appVersion\":\"1.0\",\"languageCode\":\"ja\"}"));
        assertEquals("m-ja", UnityCalls.nextResult().getJSONObject("data").getString("message"));

        // No maintenance entry was stored for "de", so the answer carries the callback id with an
        // empty data object.
        NcMobileSdkUnity.showMaintenanceInfo("Obj", "OnShow", "3", params("{\"appVersion\":\"1.0\",\"languageCode\":\"de\"}"));
        JSONObject shown = UnityCalls.nextResult();
        assertEquals("3", shown.getString("_callbackId"));
        assertEquals(0, shown.getJSONObject("data").length());

        NcMobileSdkUnity.getConfiguration("Obj", "OnConfig", "4", "{");
        // Malformed JSON in an asynchronous call answers an error whose domain is 3205.
        assertEquals(3205, UnityCalls.nextResult().getJSONObject("error").getInt("domain"));
    }
}
