package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.BackupAuthRequest;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Map;

/**
 * Backup authentication of the signed-in user: the kinds the app offers, whether one is registered, and
 * the two steps (start, then finish with the session the start answered) of registering one and of
 * authenticating with it.
 */
public class NcBackupAuth {
    private static final String TAG = "NcBackupAuth";
    private static final String REGISTRATION = "registrations";
    private static final String AUTHENTICATION = "authentications";

    private NcBackupAuth() {
    }

    public static void getAuthTypes(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAuthTypes", NcDomain.NcBackupAuth_GetAuthTypes);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        if (!new Validate(c, md).isValid()) {
            return;
        }
        BackupAuthRequest.getAuthTypes(NcPreference.getSession(), new ApiResultListener(c, md)).execute(md);
    }

    public static void getAuthTypeInfo(String authType, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAuthTypeInfo", NcDomain.NcBackupAuth_GetAuthTypeInfo);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("authType", authType));
        if (!validate.isValid()) {
            return;
        }
        BackupAuthRequest.getAuthTypeInfo(authType, NcPreference.getSession(), new ApiResultListener(c, md)).execute(md);
    }

    public static void startBackupAuthAuthentication(String authType, Map<String, Object> authParams, NcCallback cb, MetaData metaData) {
        start(AUTHENTICATION, authType, authParams, cb, MetaData.get(metaData).setApiInfo(TAG, "startBackupAuthAuthentication", NcDomain.NcBackupAuth_StartBackupAuthAuthentication));
    }

    public static void finishBackupAuthAuthentication(String authType, Map<String, Object> authParams, String session, NcCallback cb, MetaData metaData) {
        finish(AUTHENTICATION, authType, authParams, session, cb, MetaData.get(metaData).setApiInfo(TAG, "finishBackupAuthAuthentication", NcDomain.NcBackupAuth_FinishBackupAuthAuthentication));
    }

    public static void startBackupAuthRegistration(String authType, Map<String, Object> authParams, NcCallback cb, MetaData metaData) {
        start(REGISTRATION, authType, authParams, cb, MetaData.get(metaData).setApiInfo(TAG, "startBackupAuthRegistration", NcDomain.NcBackupAuth_StartBackupAuthRegistration));
    }

    public static void finishBackupAuthRegistration(String authType, Map<String, Object> authParams, String session, NcCallback cb, MetaData metaData) {
        finish(REGISTRATION, authType, authParams, session, cb, MetaData.get(metaData).setApiInfo(TAG, "finishBackupAuthRegistration", NcDomain.NcBackupAuth_FinishBackupAuthRegistration));
    }

    private static void start(String step, String authType, Map<String, Object> authParams, NcCallback cb, MetaData md) {
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("authType", authType));
        validate.setLog("authParams=%s", authParams);
        if (!validate.isValid()) {
            return;
        }
        BackupAuthRequest.start(step, authType, toJson(authParams), NcPreference.getSession(), new ApiResultListener(c, md)).execute(md);
    }

    private static void finish(String step, String authType, Map<String, Object> authParams, String session, NcCallback cb, MetaData md) {
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("authType", authType));
        validate.addValidator(new NotEmptyValidator("session", session));
        validate.setLog("authParams=%s", authParams);
        if (!validate.isValid()) {
            return;
        }
        BackupAuthRequest.finish(step, authType, toJson(authParams), session, NcPreference.getSession(), new ApiResultListener(c, md)).execute(md);
    }

    /** A map as a JSON object; none as an empty one. */
    static NcJSONObject toJson(Map<String, Object> map) {
        return map == null ? new NcJSONObject() : new NcJSONObject(map);
    }
}
