/*
 * Checks that NcConsoleUnity, once initialized with an API key and a ServerHost pointing at
 * ApiServer and then activated, posts a record of an SDK call to "/console/v1.0/logs", and that it
 * stops after deactivate.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybenex.android.mop.UnityCalls;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcConsoleUnityTest {

    @Test
    public void theServerReceivesTheApiLogWhileTheConsoleIsActive() throws Exception {
        UnityCalls.startGame();
        String host = ApiServer.start();

        assertTrue(NcConsoleUnity.initialize("{\"Params\":{\"apiKey\":\"key-1\",\"options\":{\"Tag\":\"t\",\"ServerHost\":\"" + host + "\"}}}"));
        assertTrue(NcConsoleUnity.activate());
        // The tid in "_transactionInfo" becomes the record's head tid, and the record's body names
        // the called method.
        NcConfigurationUnity.getConfigurationServerUrl("{\"Params\":{\"_transactionInfo\":{\"tid\":\"tid-1\"}}}");
        // Records are posted in the background, so waitFor runs the looper until ApiServer has
        // stored some.
        UnityCalls.waitFor(() -> ApiServer.get("/console/v1.0/logs") != null);

        JSONObject record = new JSONArray(ApiServer.get("/console/v1.0/logs")).getJSONObject(0);
        assertEquals("tid-1", record.getJSONObject("head").getString("tid"));
        assertEquals("getConfigurationServerUrl", record.getJSONObject("body").getJSONObject("data").getString("name"));

        assertTrue(NcConsoleUnity.deactivate());
        // The 300 ms pause lets posts in flight land before counting; an unchanged count after the
        // second call and pause shows nothing was logged while inactive.
        Thread.sleep(300);
        int records = new JSONArray(ApiServer.get("/console/v1.0/logs")).length();
        NcConfigurationUnity.getConfigurationServerUrl("{\"Params\":{}}");
        Thread.sleep(300);
        assertEquals(records, new JSONArray(ApiServer.get("/console/v1.0/logs")).length());
    }

    @Test
    public void malformedJsonAnswersFalse() {
        // Truncated JSON returns false rather than throwing.
        assertFalse(NcConsoleUnity.initialize("{\"Params\":"));
    }
}
