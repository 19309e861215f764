/*
 * Checks the JSON helpers behind the answers Unity gets: results built by NcResultBuilder and
 * their serialized text, JsonUtils.toMap on nested objects, arrays and nulls, and what SdkParams
 * gives for a key that is absent.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.utils.JsonUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

    @Test
    public void aResultCarriesDataOrErrorAndTheCallbackId() throws Exception {
        NcResult success = NcResultBuilder.buildSuccess(new JSONObject().put("a", 1));
        // getData hands back the result's own object, so "b", put after building, still shows in
        // the text below.
        success.getData().put("b", 2);
        assertTrue(success.isSucceed());
        // The text is data first, then error, and a success writes error as null.
        assertEquals("{\"data\":{\"a\":1,\"b\":2},\"error\":null}", success.toJsonString());

        NcResult failure = NcResultBuilder.buildError(3218, NcError.Error.INVALID_PARAMETER, "bad");
        assertTrue(failure.hasError());
        // buildError puts its first argument under "domain", the error's code (9001 for
        // INVALID_PARAMETER) under "error" and the text under "message"; toJsonStringAdditional
        // adds its pair after those two keys.
        assertEquals("{\"data\":null,\"error\":{\"domain\":3218,\"error\":9001,\"message\":\"bad\"},\"_callbackId\":\"7\"}",
                failure.toJsonStringAdditional("_callbackId", "7"));
    }

    @Test
    public void nestedObjectsAndArraysBecomeMapsAndListsWithNulls() throws Exception {
        Map<String, Object> map = JsonUtils.toMap(new JSONObject("{\"a\":{\"b\":[1,null,{\"c\":null}]},\"d\":null}"));

        List<?> b = (List<?>) ((Map<?, ?>) map.get("a")).get("b");
        // A JSON null inside an array becomes a Java null in the list, and the object beside it
        // becomes a Map.
        assertEquals(Arrays.asList(1, null), b.subList(0, 2));
        assertTrue(((Map<?, ?>) b.get(2)).containsKey("c"));
        assertNull(((Map<?, ?>) b.get(2)).get("c"));
        // A key whose value is JSON null is kept, with null as its value, at the top level as in
        // nested objects.
        assertTrue(map.containsKey("d"));
        assertNull(map.get("d"));
    }

    @Test
    public void sdkParamsOnAMissingKey() throws Exception {
        SdkParams params = new SdkParams("{\"Params\":{\"x\":1}}");

        // Object getters answer null and getBoolean false for a key that is not in "Params".
        assertNull(params.getString("k"));
        assertNull(params.getStringArray("k"));
        assertNull(params.getStringMap("k"));
        assertFalse(params.getBoolean("k"));
        assertNull(params.getMetaData());
        try {
            params.getInt("k");
            fail();
        } catch (JSONException expected) {
            // getInt has no neutral value
        }
        try {
            new SdkParams("{\"x\":1}");
            fail();
        } catch (JSONException expected) {
            // without "Params" there is nothing to read
        }
    }
}
