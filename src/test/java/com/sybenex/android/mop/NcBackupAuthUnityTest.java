/*
 * Drives the Unity bridge for backup authentication: each test calls a static NcBackupAuthUnity
 * method with a game object name, a method name, a callback id and a JSON string wrapped under
 * "Params", then reads the answer back through UnityCalls.nextResult. setUp starts the game, signs
 * in and seeds the API server with the auth types it offers, pin and email. Pin registration and
 * authentication each take two calls, and the finish call must carry back the session that the
 * start call answered.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybenex.android.mop.unity.NcBackupAuthUnity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcBackupAuthUnityTest {

    @Before
    public void setUp() throws Exception {
        UnityCalls.startGame();
        UnityCalls.signIn();
        ApiServer.put("/backupauth/v1.0/auth_types", "{\"auth_types\":[\"pin\",\"email\"]}");
    }

    /**
     * Wraps a parameter object the way the bridge methods read it, so params("{}") gives
     * {"Params":{}}.
     */
    private static String params(String json) {
        return "{\"Params\":" + json + "}";
    }

    /** Starts a registration or authentication of a pin and finishes it with the session the start answered. */
    private static JSONObject startAndFinish(boolean registration, String pin) throws Exception {
        // The pin is spliced in as text, so the test pins stay plain digits to keep the JSON well
        // formed.
        String authParams = "\"authType\":\"pin\",\"authParams\":{\"pin\":\"" + pin + "\"}";
        if (registration) {
            NcBackupAuthUnity.startBackupAuthRegistration("Obj", "OnStart", "1", params("{" + authParams + "}"));
        } else {
            NcBackupAuthUnity.startBackupAuthAuthentication("Obj", "OnStart", "1", params("{" + authParams + "}"));
        }
        // The start answer's data holds the session, and the finish needs it together with the
        // same authType and authParams.
        String session = UnityCalls.nextResult().getJSONObject("data").getString("session");
        // For pin 1234 and session s this builds
        // {"Params":{"authType":"pin","authParams":{"pin":"1234"},"session":"s"}}.
        String finish = params("{" + authParams + ",\"session\":\"" + session + "\"}");
        if (registration) {
            NcBackupAuthUnity.finishBackupAuthRegistration("Obj", "OnFinish", "2", finish);
        } else {
            NcBackupAuthUnity.finishBackupAuthAuthentication("Obj", "OnFinish", "2", finish);
        }
        return UnityCalls.nextResult();
    }

    @Test
    public void getAuthTypesAnswersTheKindsOffered() throws Exception {
        NcBackupAuthUnity.getAuthTypes("Obj", "OnTypes", "3", params("{}"));

        JSONObject result = UnityCalls.nextResult();
        // The callback id given as the third argument comes back as _callbackId, so a caller can
        // match answers to calls.
        assertEquals("3", result.getString("_callbackId"));
        assertEquals("[\"pin\",\"email\"]", result.getJSONObject("data").getJSONArray("auth_types").toString());
    }

    @Test
    public void registrationMakesTheAuthTypeRegistered() throws Exception {
        NcBackupAuthUnity.getAuthTypeInfo("Obj", "OnInfo", "4", params("{\"authType\":\"pin\"}"));
        // Checked before registering so that the later true is shown to come from the registration
        // and not from setUp.
        assertEquals(false, UnityCalls.nextResult().getJSONObject("data").getBoolean("registered"));

        assertTrue(startAndFinish(true, "1234").getJSONObject("data").getBoolean("registered"));

        NcBackupAuthUnity.getAuthTypeInfo("Obj", "OnInfo", "5", params("{\"authType\":\"pin\"}"));
        assertEquals(true, UnityCalls.nextResult().getJSONObject("data").getBoolean("registered"));
    }

    @Test
    public void authenticationWithTheRegisteredParametersAuthenticates() throws Exception {
        startAndFinish(true, "1234");

        assertTrue(startAndFinish(false, "1234").getJSONObject("data").getBoolean("authenticated"));
    }

    @Test
    public void authenticationOfAnUnregisteredTypeAnswersTheServersError() throws Exception {
        // Email is offered but never registered, so the server refuses and its 404 is passed
        // through under error.error.
        NcBackupAuthUnity.startBackupAuthAuthentication("Obj", "OnStart", "6", params("{\"authType\":\"email\",\"authParams\":{}}"));

        assertEquals(404, UnityCalls.nextResult().getJSONObject("error").getInt("error"));
    }

    @Test
    public void malformedJsonAnswersInvalidJsonData() throws Exception {
        // authParams is a number instead of an object, so the parameters cannot be read; the error
        // carries INVALID_JSON_DATA and the domain of the method that was called.
        NcBackupAuthUnity.finishBackupAuthRegistration("Obj", "OnFinish", "7", "{\"Params\":{\"authParams\":3}}");

        JSONObject error = UnityCalls.nextResult().getJSONObject("error");
        assertEquals(NcError.Error.INVALID_JSON_DATA.getErrorCode(), error.getInt("error"));
        assertEquals(NcDomain.NcBackupAuth_FinishBackupAuthRegistration.getCode(), error.getInt("domain"));
    }
}
