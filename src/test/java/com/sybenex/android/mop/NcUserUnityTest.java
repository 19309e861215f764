/*
 * Robolectric tests of the user bridge against the local ApiServer after a sign-in. Each test
 * seeds server documents under the signed-in user's path, calls an NcUserUnity method with a
 * Params envelope, and reads the data or error object of the answer Unity receives. setUp also
 * publishes a profile image policy that allows 1024 bytes and jpg, jpeg and png files, which the
 * upload tests depend on.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybenex.android.mop.unity.NcAuthUnity;
import com.sybenex.android.mop.unity.NcUserUnity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unityhost.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class NcUserUnityTest {
    /** A 1x1 PNG, 70 bytes. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";
    /**
     * The signed-in session's JSON; its user_id and game_account_id are what the id getters must
     * answer.
     */
    private JSONObject session;
    private String user;

    @Before
    public void setUp() throws Exception {
        UnityCalls.startGame();
        session = UnityCalls.signIn();
        // Base path of the signed-in user's server documents, which the tests extend with the
        // resource they seed.
        user = "/users/v1.0/users/" + session.getString("user_id");
        ApiServer.put("/profileimage/v1.0/policy", "{\"file_size\":\"1024\",\"file_extensions\":\"jpg,jpeg,png\"}");
    }

    private static String params(String json) {
        return "{\"Params\":" + json + "}";
    }

    /**
     * Takes the next answer's data object; getJSONObject throws when there is none, so a test
     * fails on an unexpected error.
     */
    private static JSONObject data() throws Exception {
        return UnityCalls.nextResult().getJSONObject("data");
    }

    /**
     * The counterpart of data: it fails the test if the call answered without an error object.
     */
    private static JSONObject error() throws Exception {
        return UnityCalls.nextResult().getJSONObject("error");
    }

    @Test
    public void getUserIdAndGetGameAccountIdAreTheSessions() throws Exception {
        assertEquals(session.getString("user_id"), NcUserUnity.getUserId(params("{}")));
        assertEquals(session.getString("game_account_id"), NcUserUnity.getGameAccountId(params("{}")));
        // A malformed parameter string answers an empty id.
        assertEquals("", NcUserUnity.getGameAccountId("{"));
    }

    @Test
    public void getAccountsByGameCodeAnswersTheServersArray() throws Exception {
        ApiServer.put(user + "/games/g1/accounts", "[{\"game_account_id\":\"ga-1\",\"app_id\":\"app-1\"}]");

        NcUserUnity.getAccountsByGameCode("Obj", "OnAccounts", "1", params("{\"gameCode\":\"g1\"}"));

        assertEquals("ga-1", data().getJSONArray("accounts").getJSONObject(0).getString("game_account_id"));
    }

    @Test
    public void getAssociatedAccountInfoAnswersTheLinkedAccount() throws Exception {
        ApiServer.put(user + "/associated_account", "{\"auth_provider_code\":\"google\",\"access_token\":\"t-1\"}");

        NcUserUnity.getAssociatedAccountInfo("Obj", "OnInfo", "2", params("{}"));

        assertEquals("t-1", data().getString("access_token"));
    }

    @Test
    public void getAssociatedAuthProvidersAnswersAllOrTheOneAsked() throws Exception {
        ApiServer.put(user + "/auth_providers", "[{\"auth_provider_code\":\"google\"},{\"auth_provider_code\":\"facebook\"}]");

        // all answers every provider, a provider code filters the list to that one, and a missing
        // authProviderCode is an invalid parameter.
        NcUserUnity.getAssociatedAuthProviders("Obj", "OnProviders", "3", params("{\"authProviderCode\":\"all\"}"));
        assertEquals(2, data().getJSONArray("auth_providers").length());

        NcUserUnity.getAssociatedAuthProviders("Obj", "OnProviders", "4", params("{\"authProviderCode\":\"facebook\"}"));
        assertEquals("[{\"auth_provider_code\":\"facebook\"}]", data().getJSONArray("auth_providers").toString());

        NcUserUnity.getAssociatedAuthProviders("Obj", "OnProviders", "5", params("{}"));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error().getInt("error"));
    }

    @Test
    public void setMyProfileImageIsWhatGetProfileImageAnswers() throws Exception {
        // The extraData fields come back at the top level of the image document, so frame is read
        // there.
        NcUserUnity.setMyProfileImage("Obj", "OnSet", "6", params("{\"imageType\":\"preset\",\"imageKey\":\"p-3\",\"extraData\":{\"frame\":\"gold\"}}"));
        assertEquals("p-3", data().getString("image_key"));

        NcUserUnity.getProfileImage("Obj", "OnGet", "7", params("{\"gameAccountId\":\"" + session.getString("game_account_id") + "\"}"));
        JSONObject image = data();
        assertEquals("preset", image.getString("image_type"));
        assertEquals("gold", image.getString("frame"));
    }

    @Test
    public void removeMyProfileImageGivesBackTheDefault() throws Exception {
        NcUserUnity.setMyProfileImage("Obj", "OnSet", "8", params("{\"imageType\":\"preset\",\"imageKey\":\"p-3\"}"));
        data();

        // Removing the image falls back to the default image type, both in the answer and when the
        // image is read again.
        NcUserUnity.removeMyProfileImage("Obj", "OnRemove", "9", params("{}"));
        assertEquals("default", data().getString("image_type"));

        NcUserUnity.getProfileImage("Obj", "OnGet", "10", params("{\"gameAccountId\":\"" + session.getString("game_account_id") + "\"}"));
        assertEquals("default", data().getString("image_type"));
    }

    @Test
    public void uploadMyProfileImageSendsTheImageAndRegistersIt() throws Exception {
        // The image is sent as base64, and the server's stored record shows all 70 bytes arrived
        // as image/png.
        NcUserUnity.uploadMyProfileImage("Obj", "OnUpload", "11", params("{\"image\":\"" + PNG + "\"}"));

        JSONObject image = data();
        assertEquals("upload", image.getString("image_type"));
        JSONObject uploaded = new JSONObject(ApiServer.get("/profileimage/v1.0/images/" + image.getString("image_key")));
        assertEquals(70, uploaded.getInt("size"));
        assertEquals("image/png", uploaded.getString("content_type"));
    }

    @Test
    public void uploadRefusesAnImageOfAnotherFormatOrOverTheSizeLimit() throws Exception {
        // The first image is refused for its format with -5 under the setUp policy; the PNG is
        // then refused with -6 once the size limit drops to 50 bytes, below its 70.
        NcUserUnity.uploadMyProfileImage("Obj", "OnUpload", "12", params("{\"image\":\"R0lGODlhAQABAAAAACw=\"}"));
        JSONObject error = error();
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error.getInt("error"));
        assertTrue(error.getString("message"), error.getString("message").startsWith("image refused (-5)"));

        ApiServer.put("/profileimage/v1.0/policy", "{\"file_size\":\"50\",\"file_extensions\":\"png\"}");
        NcUserUnity.uploadMyProfileImage("Obj", "OnUpload", "13", params("{\"image\":\"" + PNG + "\"}"));
        assertTrue(error().getString("message").startsWith("image refused (-6)"));
    }

    @Test
    public void afterLogoutTheServerRefusesAndNoIdsAreLeft() throws Exception {
        // After logout the server refuses the call with 401, reported in the call's own domain,
        // and the local game account id is cleared.
        NcAuthUnity.logout("Obj", "OnLogout", "14", params("{}"));
        data();

        NcUserUnity.getAssociatedAccountInfo("Obj", "OnInfo", "15", params("{}"));
        JSONObject error = error();
        assertEquals(NcDomain.NcUser_GetAssociatedAccountInfo.getCode(), error.getInt("domain"));
        assertEquals(401, error.getInt("error"));
        assertEquals("", NcUserUnity.getGameAccountId(params("{}")));
    }
}
