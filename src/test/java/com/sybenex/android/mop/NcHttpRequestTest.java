/*
 * Exercises NcHttpRequest against the local ApiServer, whose URL is set as "api_url" before each
 * test. send clears the shared response field, executes the request and blocks in
 * UnityCalls.waitFor until one of the listener's methods fills that field; the listener also
 * records whether it ran on the main looper. The tests cover how a GET body becomes a query
 * string, how an array reply is wrapped, how a server error becomes a result's error in a chosen
 * domain, and how a session token is sent.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcHttpRequestTest {
    /**
     * An APP token with a null value, used for the requests that need no session.
     */
    private final NcAccessToken app = new NcAccessToken(NcAccessToken.Type.APP, null);
    private HttpResponse response;
    private boolean onMainThread;

    @Before
    public void setUp() throws Exception {
        UnityCalls.startGame();
        Map<String, String> address = new HashMap<>();
        address.put("api_url", ApiServer.start());
        NcMobileSdk.setAddress(address);
    }

    private HttpResponse send(NcHttpRequest request) throws Exception {
        // Cleared first so the wait below cannot be satisfied by an earlier reply.
        response = null;
        request.execute(null);
        // execute returns before the reply arrives, so the test has to wait for the listener.
        UnityCalls.waitFor(() -> response != null);
        return response;
    }

    private NcHttpRequest request(int method, String path, JSONObject body, NcAccessToken token, BaseHttpRequest.ResponseType type) {
        return new NcHttpRequest(method, path, body, token, null, type, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse r) {
                // Recorded in both callbacks so that a test can assert the reply was delivered on
                // the main thread, whichever path answered.
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                response = r;
            }

            @Override
            public void onError(HttpResponse r) {
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                response = r;
            }
        });
    }

    @Test
    public void aGetBodyGoesIntoTheQueryUnlessThePathHasOne() throws Exception {
        ApiServer.put("/guardian/v1.0/policies", "{\"age\":14}");
        // "x y" must come out as x%20y, with the keys in insertion order, a before b.
        JSONObject body = new JSONObject().put("a", "x y").put("b", 2);

        HttpResponse r = send(request(0, "/guardian/v1.0/policies", body, app, null));
        assertEquals(14, r.getData().getInt("age"));
        assertTrue(onMainThread);
        // Index 1 of lastRequest holds the path with its query as the server received it.
        assertEquals("/guardian/v1.0/policies?a=x%20y&b=2", ApiServer.lastRequest()[1]);

        // The path already has a query, so the body is not appended and only c=3 reaches the
        // server.
        send(request(0, "/guardian/v1.0/policies?c=3", body, app, null));
        assertEquals("/guardian/v1.0/policies?c=3", ApiServer.lastRequest()[1]);
    }

    @Test
    public void anArrayReplyIsKeptUnderKeyArray() throws Exception {
        ApiServer.put("/guardian/v1.0/list", "[1,2]");

        // The reply is a bare array, so with ResponseType.array it is stored under
        // NcJSONObject.KEY_ARRAY in the data object.
        HttpResponse r = send(request(0, "/guardian/v1.0/list", null, app, BaseHttpRequest.ResponseType.array));

        assertEquals("[1,2]", r.getData().getJSONArray(NcJSONObject.KEY_ARRAY).toString());
    }

    @Test
    public void theServersErrorBecomesTheResultsErrorInItsDomain() throws Exception {
        HttpResponse r = send(request(0, "/guardian/v1.0/missing", null, app, null));
        // buildError puts the response's error under domain 1301 and keeps the server's status 404
        // and its message.
        JSONObject error = NcResultBuilder.buildError(1301, r).getError();

        assertEquals(1301, error.getInt("domain"));
        assertEquals(404, error.getInt("error"));
        assertEquals("Not found: /guardian/v1.0/missing", error.getString("message"));
    }

    @Test
    public void anUnknownSessionIsRefused() throws Exception {
        // The server never issued "s-0", so it answers 401; index 2 of lastRequest shows the token
        // sent as "Session s-0".
        HttpResponse r = send(request(0, "/storage/v1.0/buckets/b", null, new NcAccessToken(NcAccessToken.Type.SESSION, "s-0"), null));

        assertEquals(401, r.getError().getInt("error"));
        assertEquals("Session not valid", r.getError().getString("text"));
        assertEquals("Session s-0", ApiServer.lastRequest()[2]);
    }
}
