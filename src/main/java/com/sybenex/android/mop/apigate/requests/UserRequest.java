package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * <p>User API 요청을 생성하는 유틸리티 클래스입니다.</p>
 *
 */
public class UserRequest {

    /**
     * <p>특정 게임에 대한 사용자 계정 정보를 조회합니다.</p>
     *
     * @param gameCode 게임 코드
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체.
     * @return 생성된 NcHttpRequest 객체
     */
    public static NcHttpRequest getAccountsByGameCode(String gameCode, String sessionToken, BaseHttpRequest.Listener listener) {
        // gameCode is inserted into the path exactly as given, and a null becomes the text "null".
        String uri = String.format(Apis.GET_ACCOUNTS_BY_GAME_CODE, gameCode);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        // This is the only request here built with ResponseType.array. It passes null both for the
        // body and for the extra argument.
        return new NcHttpRequest(Method.GET, uri, null, accessToken, null, BaseHttpRequest.ResponseType.array, listener);
    }

    /**
     * <p>회원 가입을 진행하는 요청 객체를 생성합니다.</p>
     *
     * @param sessionToken 가입 세션 값
     * @param marketPolicyParam 마켓 정책 파라미터 정보를 포함하는 HashMap 객체
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest signup(String sessionToken, HashMap<String, String> marketPolicyParam, BaseHttpRequest.Listener listener) {
        // The token here is an APP token with a null value. The sessionToken parameter is not used
        // for the token; it goes into the body as signup_session.
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        NcJSONObject params = new NcJSONObject();
        params.put("signup_session", sessionToken);
        // market_policy_token is left out entirely when the map is null or empty.
        if (marketPolicyParam != null && marketPolicyParam.size() > 0) {
            params.put("market_policy_token", makeSubMarketPolicyToken(marketPolicyParam));
        }

        return new NcHttpRequest(Method.POST, Apis.SIGNUP, params, accessToken, listener);
    }

    /**
     * <p>사용자 약관 등록을 위한 요청 객체를 생성합니다.</p>
     *
     * @param agreementToken 사용자 약관 토큰
     * @param marketPolicyParam 마켓 정책 파라미터 정보를 포함하는 HashMap 객체
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance
     */
    public static NcHttpRequest agreementsMarketPolicies(String agreementToken, HashMap<String, String> marketPolicyParam, BaseHttpRequest.Listener listener) {
        // agreementToken is placed in the path as given, not in the body.
        String uri = String.format(Apis.AGREEMENTS_MARKET_POLICIES, agreementToken);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        // params stays null when there are no market policy entries, so the request is then built
        // with no body at all.
        NcJSONObject params = null;
        if (marketPolicyParam != null && marketPolicyParam.size() > 0) {
            params = new NcJSONObject();
            params.put("market_policy_token", makeSubMarketPolicyToken(marketPolicyParam));
        }

        return new NcHttpRequest(Method.PUT, uri, params, accessToken, listener);
    }

    /**
     * <p>프로필 이미지 토큰 생성을 위한 요청 객체를 생성합니다.</p>
     *
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getProfileImageToken(String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        return new NcHttpRequest(Method.POST, Apis.PROFILE_IMAGE_TOKEN, null, accessToken, listener);
    }

    /**
     * <p>게임에서 사용할 프로필을 등록할 요청 객체를 생성합니다.</p>
     *
     * @param params 요청 파라미터 정보를 포함하는 JSONObject 객체.
     * @param gameId 게임 ID
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest registerGameProfileImage(JSONObject params, String gameId, String sessionToken, BaseHttpRequest.Listener listener) {
        String uri = String.format(Apis.PROFILE_IMAGE_GAME, gameId);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        // This passes the same 33 extra argument as the storage requests.
        return new NcHttpRequest(Method.POST, uri, params, accessToken, 33, listener);
    }

    /**
     * <p>등록된 게임 프로필을 삭제할 요청 객체를 생성합니다.</p>
     *
     * @param params 요청 파라미터 정보를 포함하는 JSONObject 객체.
     * @param gameId 게임 ID
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest removeGameProfileImage(JSONObject params, String gameId, String sessionToken, BaseHttpRequest.Listener listener) {
        String uri = String.format(Apis.PROFILE_IMAGE_GAME, gameId);
        // For removal, params is encoded into the query string and the body is null.
        uri = Utils.addParameterToUrl(uri, params);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        return new NcHttpRequest(Method.DELETE, uri, null, accessToken, listener);
    }

    /**
     * <p>로그인한 계정에 연결된 계정의 authProviderCode 및 accessToken 을 조회합니다.</p>
     *
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getAssociatedAccountInfo(String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        return new NcHttpRequest(Method.GET, "/users/v1.0/me/associated_account", null, accessToken, listener);
    }

    /**
     * <p>계정에 연결된 인증 제공자를 조회합니다. "_all" 은 모든 제공자입니다.</p>
     *
     * @param authProviderCode 인증 제공자 코드
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getAssociatedAuthProviders(String authProviderCode, String sessionToken, BaseHttpRequest.Listener listener) {
        String uri = String.format("/users/v1.0/me/auth_providers/%s", authProviderCode);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        return new NcHttpRequest(Method.GET, uri, null, accessToken, listener);
    }

    /**
     * Links an authentication provider's account, proven by its token, to the signed-in user.
     *
     * @param authProviderCode 인증 제공자 코드
     * @param providerToken the provider's access token
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest linkAuthProvider(String authProviderCode, String providerToken, String sessionToken, BaseHttpRequest.Listener listener) {
        String uri = String.format("/users/v1.0/me/auth_providers/%s", authProviderCode);
        NcJSONObject params = new NcJSONObject();
        params.put("token", providerToken);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        return new NcHttpRequest(Method.POST, uri, params, accessToken, listener);
    }

    /**
     * <p>게임 계정의 게임 프로필 이미지를 조회합니다.</p>
     *
     * @param params 요청 파라미터 정보를 포함하는 JSONObject 객체 (query).
     * @param gameId 게임 ID
     * @param gameAccountId 게임 계정 ID
     * @param sessionToken 사용자 세션 토큰.
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest getGameProfileImage(JSONObject params, String gameId, String gameAccountId, String sessionToken, BaseHttpRequest.Listener listener) {
        String uri = String.format("/profileimage/v1.0/game_profile_images/%s/%s", gameId, gameAccountId);
        uri = Utils.addParameterToUrl(uri, params);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        return new NcHttpRequest(Method.GET, uri, null, accessToken, listener);
    }

    /**
     * This copies every entry of the map into a new nested object. Keys come out in HashMap
     * iteration order, which is not fixed.
     */
    private static NcJSONObject makeSubMarketPolicyToken(HashMap<String, String> paramMap) {
        NcJSONObject map = new NcJSONObject();
        Set<String> keys = paramMap.keySet();
        for (String key:keys) {
            map.put(key, paramMap.get(key));
        }
        return map;
    }
}
