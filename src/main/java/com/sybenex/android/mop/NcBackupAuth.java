/*
 * Backup-auth calls for the signed-in user. Each builds a ServiceCall that carries its log name
 * and domain, checks its arguments, and sends the request that BackupAuthRequest builds with the
 * stored session. The ServiceCall is also the listener that request reports to. The start and
 * finish calls for registration and for authentication share the start and finish helpers, which
 * differ only in the step string they pass. finish also needs the session that the matching start
 * answered.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.requests.BackupAuthRequest;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;

import java.util.Map;

/**
 * Backup authentication of the signed-in user: the kinds the app offers, whether one is registered, and
 * the two steps (start, then finish with the session the start answered) of registering one and of
 * authenticating with it.
 */
public class NcBackupAuth {
    private static final String TAG = "NcBackupAuth";
    /**
     * These step names are passed to BackupAuthRequest to choose between registration and
     * authentication.
     */
    private static final String REGISTRATION = "registrations";
    private static final String AUTHENTICATION = "authentications";

    private NcBackupAuth() {
    }

    public static void getAuthTypes(NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getAuthTypes", NcDomain.NcBackupAuth_GetAuthTypes, cb, metaData);
        // The same call object sends the request and is handed in as the listener that receives
        // its answer.
        call.send(BackupAuthRequest.getAuthTypes(NcPreference.getSession(), call));
    }

    public static void getAuthTypeInfo(String authType, NcCallback cb, MetaData metaData) {
        // The empty-check is chained onto the call before send, and the request is built with
        // authType as given.
        ServiceCall call = new ServiceCall(TAG, "getAuthTypeInfo", NcDomain.NcBackupAuth_GetAuthTypeInfo, cb, metaData)
                .check(new NotEmptyValidator("authType", authType));
        call.send(BackupAuthRequest.getAuthTypeInfo(authType, NcPreference.getSession(), call));
    }

    public static void startBackupAuthAuthentication(String authType, Map<String, Object> authParams, NcCallback cb, MetaData metaData) {
        // The public start and finish methods differ only in the step constant and in the method
        // name and domain the call is logged under.
        start(AUTHENTICATION, authType, authParams, new ServiceCall(TAG, "startBackupAuthAuthentication", NcDomain.NcBackupAuth_StartBackupAuthAuthentication, cb, metaData));
    }

    public static void finishBackupAuthAuthentication(String authType, Map<String, Object> authParams, String session, NcCallback cb, MetaData metaData) {
        finish(AUTHENTICATION, authType, authParams, session, new ServiceCall(TAG, "finishBackupAuthAuthentication", NcDomain.NcBackupAuth_FinishBackupAuthAuthentication, cb, metaData));
    }

    public static void startBackupAuthRegistration(String authType, Map<String, Object> authParams, NcCallback cb, MetaData metaData) {
        start(REGISTRATION, authType, authParams, new ServiceCall(TAG, "startBackupAuthRegistration", NcDomain.NcBackupAuth_StartBackupAuthRegistration, cb, metaData));
    }

    public static void finishBackupAuthRegistration(String authType, Map<String, Object> authParams, String session, NcCallback cb, MetaData metaData) {
        finish(REGISTRATION, authType, authParams, session, new ServiceCall(TAG, "finishBackupAuthRegistration", NcDomain.NcBackupAuth_FinishBackupAuthRegistration, cb, metaData));
    }

    private static void start(String step, String authType, Map<String, Object> authParams, ServiceCall call) {
        // authParams are logged with the call, and Utils.mapToJson turns the map into the
        // request's JSON.
        call.check(new NotEmptyValidator("authType", authType)).log("authParams=%s", authParams);
        call.send(BackupAuthRequest.start(step, authType, Utils.mapToJson(authParams), NcPreference.getSession(), call));
    }

    private static void finish(String step, String authType, Map<String, Object> authParams, String session, ServiceCall call) {
        // finish checks both authType and the session the start answered. That session is sent
        // alongside the user's stored session from NcPreference, so two sessions go out.
        call.check(new NotEmptyValidator("authType", authType)).check(new NotEmptyValidator("session", session)).log("authParams=%s", authParams);
        call.send(BackupAuthRequest.finish(step, authType, Utils.mapToJson(authParams), session, NcPreference.getSession(), call));
    }
}
