package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest.Method;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * <p>Storage API 요청을 생성하는 유틸리티 클래스입니다.</p>
 *
 */
public class StorageRequest {

    /**
     * 데이터를 갱신합니다.
     *
     * @param params 요청 파라미터 정보를 포함하는 JSONObject 객체
     * @param bucketName 버킷 이름
     * @param objectName 오브젝트 이름
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @param method 요청 메소드
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest modifyBucketObject(NcJSONObject params, String bucketName, String objectName, String sessionToken, BaseHttpRequest.Listener listener, int method) {
        // String.format inserts both names exactly as given, so they should already be valid path
        // segments. A null name becomes the literal text "null" in the path.
        String uri = String.format(Apis.STORAGE_MODIFY_BUCKET_OBJECT, bucketName, objectName);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        // Every storage call passes 33 as this extra argument.
        // UserRequest.registerGameProfileImage passes the same value.
        return new NcHttpRequest(method, uri, params, accessToken, 33, listener);
    }

    /**
     * 데이터를 추가합니다.
     *
     * @param params 요청 파라미터 정보를 포함하는 JSONObject 객체
     * @param bucketName 버킷 이름
     * @param objectName 오브젝트 이름
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest addBucketObject(NcJSONObject params, String bucketName, String objectName, String sessionToken, BaseHttpRequest.Listener listener) {
        // This shares its path with update and remove; only the method argument, POST here, differs.
        return modifyBucketObject(params, bucketName, objectName, sessionToken, listener, Method.POST);
    }

    /**
     * 데이터를 수정합니다.
     *
     * @param params 요청 파라미터 정보를 포함하는 JSONObject 객체
     * @param bucketName 버킷 이름
     * @param objectName 오브젝트 이름
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest updateBucketObject(NcJSONObject params, String bucketName, String objectName, String sessionToken, BaseHttpRequest.Listener listener) {
        // Same as addBucketObject, except that the method argument is PUT.
        return modifyBucketObject(params, bucketName, objectName, sessionToken, listener, Method.PUT);
    }

    /**
     * 데이터를 삭제합니다.
     *
     * @param bucketName 버킷 이름
     * @param objectName 오브젝트 이름
     * @param sessionToken 사용자 세션 토큰
     * @param listener 응답을 수신할 리스너 객체
     * @return NcHttpRequest Instance.
     */
    public static NcHttpRequest removeBucketObject(String bucketName, String objectName, String sessionToken, BaseHttpRequest.Listener listener) {
        // No body is sent for removal, and the method argument is DELETE.
        return modifyBucketObject(null, bucketName, objectName, sessionToken, listener, Method.DELETE);
    }

    /**
     * 버킷 정보를 조회합니다.
     */
    public static NcHttpRequest getBucket(String bucketName, String sessionToken, BaseHttpRequest.Listener listener) {
        return read(String.format(Apis.STORAGE_BUCKET, bucketName), null, sessionToken, listener);
    }

    /**
     * 버킷 목록을 조회합니다. params holds offset and count, which go into the query.
     */
    public static NcHttpRequest getBuckets(NcJSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        return read(Apis.STORAGE_BUCKETS, params, sessionToken, listener);
    }

    /**
     * 데이터를 조회합니다. The same path as add, update and remove, with method GET.
     */
    public static NcHttpRequest getBucketObject(String bucketName, String objectName, String sessionToken, BaseHttpRequest.Listener listener) {
        return modifyBucketObject(null, bucketName, objectName, sessionToken, listener, Method.GET);
    }

    /**
     * 버킷의 데이터 목록을 조회합니다. params holds offset and count.
     */
    public static NcHttpRequest getBucketObjects(NcJSONObject params, String bucketName, String sessionToken, BaseHttpRequest.Listener listener) {
        return read(String.format(Apis.STORAGE_BUCKET_OBJECTS, bucketName), params, sessionToken, listener);
    }

    /**
     * 여러 데이터를 한 번에 조회합니다. params holds "objects", a list of {bucket_name, object_name}.
     */
    public static NcHttpRequest getMultipleBucketObjects(NcJSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        return new NcHttpRequest(Method.POST, Apis.STORAGE_MULTIPLE_OBJECTS, params, accessToken, 33, listener);
    }

    private static NcHttpRequest read(String uri, NcJSONObject params, String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        return new NcHttpRequest(Method.GET, uri, params, accessToken, 33, listener);
    }
}
