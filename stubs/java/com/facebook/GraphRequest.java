// Stand-in for the Facebook SDK's Graph API request (the social sign-in service cannot be reached here): the
// test account's server answers DELETE /me/permissions and GET /me/friends (the friends that use this app,
// paged by limit and offset), for a token it gave and that is still valid.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Answers locally from TestAccount instead of the Graph API: executeAsync builds the response at
 * once, checking network and then token, posts the callback to the main thread, and returns
 * nothing, unlike the SDK's async task. Only DELETE /me/permissions and GET /me/friends succeed;
 * friends are paged by offset and limit (defaults 0 and 25), so offset 2 over three app users
 * gives one.
 */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String method;
    private final String path;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String method, String path, Callback callback) {
        this.accessToken = accessToken;
        this.method = method;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, "DELETE", id, callback);
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, "GET", graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** The callback gets the answer on the main thread. */
    public void executeAsync() {
        final GraphResponse response = answer();
        TestAccount.later(() -> {
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        if (!TestAccount.isOnline()) {
            return new GraphResponse(null, new FacebookRequestError("No network connection"));
        }
        if (!TestAccount.isValid(accessToken)) {
            return new GraphResponse(null, new FacebookRequestError("(#190) An active access token must be used to query information about the current user."));
        }
        try {
            if (method.equals("DELETE") && path.equals("/me/permissions")) {
                TestAccount.revokeApp();
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
            if (method.equals("GET") && path.equals("/me/friends")) {
                List<String[]> friends = TestAccount.friends(true);
                int offset = Integer.parseInt(parameters.getString("offset", "0"));
                int limit = Integer.parseInt(parameters.getString("limit", "25"));
                JSONArray data = new JSONArray();
                for (int i = offset; i < friends.size() && i < offset + limit; i++) {
                    String[] f = friends.get(i);
                    data.put(new JSONObject().put("id", f[0]).put("name", f[1]).put("picture",
                            new JSONObject().put("data", new JSONObject().put("url", "https://graph.facebook.com/" + f[0] + "/picture"))));
                }
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
        } catch (JSONException | NumberFormatException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(null, new FacebookRequestError("Unsupported " + method + " request: " + path));
    }
}
