/*
 * Static entry points for the authentication API, mostly thin front doors to AuthManager. The
 * shorter overloads pass a null MetaData to the full overload. Most full overloads follow one
 * sequence: build this call's MetaData from the caller's with setApiInfo, wrap the callback with
 * ApiLogHelper, run a Validate with any parameter validators, return early if it fails, then hand
 * the wrapped callback and MetaData to AuthManager. The login paths first check that a provider's
 * SDK is initialized, which means its module callback is registered in InternalCallbackHelper.
 * Synchronous getters have no callback, so they close their log entry themselves through
 * ApiLogManager.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NcAuth {
    /**
     * Used both as the log tag and as the class name recorded in every call's MetaData through
     * setApiInfo.
     */
    private static final String TAG = "NcAuth";

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private NcAuth() {
    }

    /**
     * handleable defaults to false here.
     */
    public static void showLogin(Activity activity, List<String> authProviderCodes, boolean isCancelable, NcCallback cb) {
        showLogin(activity, authProviderCodes, isCancelable, false, cb);
    }

    public static void showLogin(Activity activity,
                                 List<String> authProviderCodes,
                                 boolean cancelable,
                                 boolean handleable,
                                 NcCallback cb) {
        // Passes null MetaData, so the full overload builds this call's MetaData from
        // MetaData.get(null).
        showLogin(activity, authProviderCodes, cancelable, handleable, cb, null);
    }

    public static void showLogin(Activity activity,
                                 List<String> authProviderCodes,
                                 boolean cancelable,
                                 boolean handleable,
                                 NcCallback cb,
                                 MetaData metaData) {
        // Records this class, the method name and the API domain in md; md.getApiDomain() is later
        // used as the domain of every error result built in this method.
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showLogin", NcDomain.NcAuth_ShowLogin);
        // From here on only the wrapped callback c is used, for both Validate and AuthManager. The
        // code still null-checks c before each direct onCompleted call.
        NcCallback c = ApiLogHelper.wrap(cb, md);

        // Validate holds c and md, so any report of a failed check goes through them. On failure
        // this method returns without checking providers or calling AuthManager.
        Validate validate = new Validate(c, md);
        validate.setLog("loginTypes=%s, cancelable=%s, handleable=%s", authProviderCodes, cancelable, handleable);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // if authProviderCodes is null or empty, add all inputtable login types.
        if (authProviderCodes == null || authProviderCodes.size() == 0) {
            // A new list is built instead of adding to the caller's list, which is null here or
            // may be an empty list that cannot be modified, such as an immutable empty list whose
            // add would throw.
            authProviderCodes = new ArrayList<>();
            authProviderCodes.add("google");
            authProviderCodes.add("facebook");
            authProviderCodes.add("twitter");
            authProviderCodes.add("line");
            authProviderCodes.add("plaync");
            // The default set has six codes. It has no "gamania", which loginForTransferAccount
            // and loginViaAuthProviderCode do accept.
            authProviderCodes.add("guest");
        }
        // if authProviderCodes is not empty, check types
        else {
            // The loop stops at the first code outside the six known ones. For example,
            // ["google","yahoo"] passes "google" and then fails on "yahoo" with INVALID_PARAMETER.
            // TextUtils.equals handles null, so a null entry also fails. Duplicates pass, and a
            // non-empty caller list goes on to AuthManager unchanged.
            for (String type : authProviderCodes) {
                if (TextUtils.equals(type, "google")
                        || TextUtils.equals(type, "facebook")
                        || TextUtils.equals(type, "twitter")
                        || TextUtils.equals(type, "line")
                        || TextUtils.equals(type, "plaync")
                        || TextUtils.equals(type, "guest")) {
                    continue;
                }
                if (c != null) {
                    c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_PARAMETER));
                }
                return;
            }
        }

        // check sdk initialized
        if (authProviderCodes.contains("google") && !checkSdkInitialize("google")) {
            LogUtils.e(TAG, "showLogin - NcGoogleSdk is not initialized");
            if (c != null) {
                c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.NOT_INITIALIZED, "NcGoogleSdk is not initialized"));
            }
            return;
        }
        if (authProviderCodes.contains("facebook") && !checkSdkInitialize("facebook")) {
            LogUtils.e(TAG, "showLogin - NcFacebookSdk is not initialized");
            if (c != null) {
                c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.NOT_INITIALIZED, "NcFacebookSdk is not initialized"));
            }
            return;
        }
        if (authProviderCodes.contains("twitter") && !checkSdkInitialize("twitter")) {
            LogUtils.e(TAG, "showLogin - NcTwitterSdk is not initialized");
            if (c != null) {
                c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.NOT_INITIALIZED, "NcTwitterSdk is not initialized"));
            }
            return;
        }
        if (authProviderCodes.contains("line") && !checkSdkInitialize("line")) {
            LogUtils.e(TAG, "showLogin - NcLineSdk is not initialized");
            if (c != null) {
                c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.NOT_INITIALIZED, "NcLineSdk is not initialized"));
            }
            return;
        }

        // Reached only when every code is known and every SDK it needs is initialized. AuthManager
        // receives the same wrapped callback and MetaData.
        AuthManager.get().showLogin(activity, authProviderCodes, cancelable, handleable, c, md);
    }

    // An auth SDK counts as initialized once its module callback is registered.
    private static boolean checkSdkInitialize(String authProviderCode) {
        // A code outside the switch, such as "plaync", leaves callback null, and the lookup is
        // then made with a null id. "google_play_game" shares Google's id, and "gamania" maps to
        // the Beanfun module id.
        InternalCallbackHelper.CallbackId callback = null;
        switch (authProviderCode) {
            case "google_play_game":
            case "google":
                callback = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                break;
            case "facebook":
                callback = InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH;
                break;
            case "twitter":
                callback = InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH;
                break;
            case "gamania":
                callback = InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH;
                break;
            case "line":
                callback = InternalCallbackHelper.CallbackId.MODULE_LINE_AUTH;
                break;
        }
        // The result is true only if a callback object is stored under the chosen id.
        return InternalCallbackHelper.get().getCallback(callback) != null;
    }

    public static void getAuthnToken(String targetAppId, NcCallback cb) {
        getAuthnToken(targetAppId, cb, null);
    }

    public static void getAuthnToken(String targetAppId, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAuthnToken", NcDomain.NcAuth_GetAuthnToken);
        // The parameter is reassigned so that Validate and AuthManager both get the wrapped
        // callback.
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // A null or empty targetAppId fails validation before any AuthManager call.
        validate.addValidator(new NotEmptyValidator("targetAppId", targetAppId));
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().authnToken(targetAppId, cb, md);
    }

    public static void tokenLogin(Activity activity, String authnToken, NcCallback cb) {
        tokenLogin(activity, authnToken, cb, null);
    }

    public static void tokenLogin(Activity activity, String authnToken, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "tokenLogin", NcDomain.NcAuth_TokenLogin);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid()) {
            return;
        }
        // The provider is fixed to NcAuthProvider.Np here. login() instead maps a caller-supplied
        // code through NcAuthProvider.get.
        AuthManager.get().login(activity, authnToken, NcAuthProvider.Np, cb, md);
    }

    public static void login(Activity activity, String authnToken, String authProviderCode, NcCallback cb) {
        login(activity, authnToken, authProviderCode, cb, null);
    }

    public static void login(Activity activity, String authnToken, String authProviderCode,
                             NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "login", NcDomain.NcAuth_Login);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // authProviderCode is only logged and not validated here. Any unknown or null code is
        // passed to NcAuthProvider.get as is.
        validate.setLog("authProviderCode=%s", authProviderCode);
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().login(activity, authnToken, NcAuthProvider.get(authProviderCode), cb, md);
    }

    public static void loginViaGuest(Activity activity, NcCallback cb) {
        loginViaGuest(activity, cb, null);
    }

    public static void loginViaGuest(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginViaGuest", NcDomain.NcAuth_LoginViaGuest);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // No validators are added, so activity may be null when it reaches AuthManager.
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().loginViaGuest(activity, cb, md);
    }

    public static void loginViaPlaync(Activity activity, NcCallback cb) {
        loginViaPlaync(activity, cb, null);
    }

    public static void loginViaPlaync(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginViaPlaync", NcDomain.NcAuth_LoginViaPlaync);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // Only activity is checked; the two literal 1 arguments below are fixed and not
        // caller-controlled.
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().loginViaPlaync(activity, 1, cb, 1, md);
    }

    public static void loginPlaync(Activity activity, NcCallback cb) {
        loginPlaync(activity, cb, null);
    }

    public static void loginPlaync(Activity activity, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginPlaync", NcDomain.NcAuth_LoginPlaync);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid()) {
            return;
        }

        // Same checks as loginViaPlaync but calls AuthManager.loginPlaync and logs under a
        // different API domain.
        AuthManager.get().loginPlaync(activity, 1, cb, 1, md);
    }

    public static void verifySession(NcCallback cb) {
        verifySession(cb, null);
    }

    public static void verifySession(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "verifySession", NcDomain.NcAuth_VerifySession);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        if (!validate.isValid()) {
            return;
        }
        // The wrapped callback receives the verification result from AuthManager.
        AuthManager.get().verifySession(cb, md);
    }

    public static void registerWebLogoutCallback(NcCallback cb) {
        registerWebLogoutCallback(cb, null);
    }

    public static void registerWebLogoutCallback(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "registerWebLogoutCallback", NcDomain.NcAuth_RegisterWebLogoutCallback);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        if (!validate.isValid()) {
            return;
        }
        // The wrapped callback is stored under the WebLogout id, and unregisterWebLogoutCallback
        // removes it by the same id.
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.WebLogout, cb);
    }

    public static void unregisterWebLogoutCallback() {
        unregisterWebLogoutCallback(null);
    }

    public static void unregisterWebLogoutCallback(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "unregisterWebLogoutCallback", NcDomain.NcAuth_UnregisterWebLogoutCallback);

        // This Validate is built without a callback because the method takes none.
        Validate validate = new Validate(md);
        if (!validate.isValid()) {
            return;
        }
        CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.WebLogout);
        // With no wrapped callback to finish the call, the log entry for md is closed here
        // directly after unregistering.
        ApiLogManager.get().end(md);
    }

    public static void logout(NcCallback cb) {
        logout(cb, null);
    }

    public static void logout(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "logout", NcDomain.NcAuth_Logout);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        if (!validate.isValid()) {
            return;
        }
        // No parameters to check, so validation covers only what Validate does with md itself.
        AuthManager.get().logout(cb, md);
    }

    public static void createSession(Activity activity, String authnToken, String authProviderCode, NcCallback cb) {
        createSession(activity, authnToken, authProviderCode, cb, null);
    }

    public static void createSession(Activity activity, String authnToken, String authProviderCode,
                                     NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "createSession", NcDomain.NcAuth_CreateSession);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // As in login(), the provider code is only logged; only authnToken must be non-empty.
        validate.setLog("authProviderCode=%s", authProviderCode);
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid()) {
            return;
        }
        // Same delegation shape as login() but calls AuthManager.createSession.
        AuthManager.get().createSession(activity, authnToken, NcAuthProvider.get(authProviderCode), cb, md);
    }

    public static void updateSession(String targetGameAccountId, NcCallback cb) {
        updateSession(targetGameAccountId, cb, null);
    }

    public static void updateSession(String targetGameAccountId, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "updateSession", NcDomain.NcAuth_UpdateSession);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // A null or empty target account id is rejected before AuthManager is called.
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().updateSession(targetGameAccountId, cb, md);
    }

    public static void moveGameAccountId(String targetGameAccountId, NcCallback cb) {
        moveGameAccountId(targetGameAccountId, cb, null);
    }

    public static void moveGameAccountId(String targetGameAccountId, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "moveGameAccountId", NcDomain.NcAuth_MoveGameAccountId);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // Same check as updateSession; transferAccount reaches the same AuthManager method.
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().moveGameAccountId(targetGameAccountId, cb, md);
    }

    public static String getLastLoggedInAuthProviderCode() {
        return getLastLoggedInAuthProviderCode(null);
    }

    public static String getLastLoggedInAuthProviderCode(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getLastLoggedInAuthProviderCode", NcDomain.NcAuth_GetLastLoggedInAuthProviderCode);

        // A failed validation returns null, which callers cannot tell apart from having no stored
        // provider code.
        Validate validate = new Validate(md);
        if (!validate.isValid()) {
            return null;
        }

        // Reads the stored code from NcPreference without going through AuthManager. The value is
        // logged and recorded as the call's result before it is returned.
        String authProviderCode = NcPreference.getAuthProviderCode();
        LogUtils.d(TAG, "getLastLoggedInAuthProviderCode{authProviderCode=%s}", authProviderCode);
        ApiLogManager.get().end(authProviderCode, md);
        return authProviderCode;
    }

    public static void getGameAccountIdMovableState(NcCallback cb) {
        getGameAccountIdMovableState(cb, null);
    }

    public static void getGameAccountIdMovableState(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGameAccountIdMovableState", NcDomain.NcAuth_GetGameAccountIdMovableState);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        if (!validate.isValid()) {
            return;
        }
        // Result delivery is fully delegated to AuthManager through the wrapped callback.
        AuthManager.get().getGameAccountIdMovableState(cb, md);
    }

    public static void createTransferCode(NcCallback cb) {
        createTransferCode(cb, null);
    }

    public static void createTransferCode(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "createTransferCode", NcDomain.NcAuth_CreateTransferCode);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        if (!validate.isValid()) {
            return;
        }
        // No input is needed, so validation covers only md.
        AuthManager.get().createTransferCode(cb, md);
    }

    public static void moveGameAccountIdByTransferCode(String transferCode, NcCallback cb) {
        moveGameAccountIdByTransferCode(transferCode, cb, null);
    }

    public static void moveGameAccountIdByTransferCode(String transferCode, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "moveGameAccountIdByTransferCode", NcDomain.NcAuth_MoveGameAccountIdByTransferCode);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // A null or empty transfer code is rejected here, and
        // AuthManager.moveGameAccountIdByTransferCode is never called with it.
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().moveGameAccountIdByTransferCode(transferCode, cb, md);
    }

    public static void getGameAccountInfoByTransferCode(String transferCode, NcCallback cb) {
        getGameAccountInfoByTransferCode(transferCode, cb, null);
    }

    public static void getGameAccountInfoByTransferCode(String transferCode, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGameAccountInfoByTransferCode", NcDomain.NcAuth_GetGameAccountInfoByTransferCode);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // Same transfer-code check as moveGameAccountIdByTransferCode, but it reaches a read-only
        // account-info lookup.
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().getGameAccountInfoByTransferCode(transferCode, cb, md);
    }

    public static JSONObject getCurrentSession() {
        return getCurrentSession(null);
    }

    public static JSONObject getCurrentSession(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getCurrentSession", NcDomain.NcAuth_GetCurrentSession);

        Validate validate = new Validate(md);
        // A failed validation returns null, which looks the same as having no current session.
        if (!validate.isValid()) {
            return null;
        }

        JSONObject session = AuthManager.get().getCurrentSession();
        // The session is logged as the text "null" when absent, which avoids calling toString on
        // null.
        LogUtils.d(TAG, "getCurrentSession{currentSession=%s}", (session == null ? "null" : session.toString()));

        // The session object itself, possibly null, is recorded as the call's result before it is
        // returned.
        ApiLogManager.get().end(session, md);
        return session;
    }

    public static boolean removeGuestToken() {
        return removeGuestToken(null);
    }

    public static boolean removeGuestToken(MetaData metaData) {

        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "removeGuestToken", NcDomain.NcAuth_RemoveGuestToken);

        Validate validate = new Validate(md);
        // Returns false both when validation fails and when AuthManager fails, so callers cannot
        // tell the two apart.
        if (!validate.isValid()) {
            return false;
        }

        boolean isSuccess = AuthManager.get().removeGuestToken();
        LogUtils.d(TAG, "removeGuestToken{isSuccess=%s}", isSuccess);
        ApiLogManager.get().end(isSuccess, md);
        return isSuccess;
    }

    public static void loginForTransferAccount(Activity activity, String targetAuthProviderCode, NcCallback cb) {
        loginForTransferAccount(activity, targetAuthProviderCode, cb, null);
    }

    public static void loginForTransferAccount(Activity activity, String targetAuthProviderCode, NcCallback cb, MetaData metaData) {
        // md and c are final because the anonymous callback below captures them.
        final MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginForTransferAccount", NcDomain.NcAuth_LoginForTransferAccount);
        final NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        // Both checks run before the provider-code whitelist, so a null or empty code is reported
        // by Validate rather than as INVALID_PARAMETER.
        validate.addValidator(new NotEmptyValidator("targetAuthProviderCode", targetAuthProviderCode));
        if (!validate.isValid()) {
            return;
        }

        // Accepts seven codes, including "gamania", which showLogin does not accept. Any other
        // value completes c with INVALID_PARAMETER.
        if (!TextUtils.equals(targetAuthProviderCode, "google")
                && !TextUtils.equals(targetAuthProviderCode, "facebook")
                && !TextUtils.equals(targetAuthProviderCode, "plaync")
                && !TextUtils.equals(targetAuthProviderCode, "twitter")
                && !TextUtils.equals(targetAuthProviderCode, "gamania")
                && !TextUtils.equals(targetAuthProviderCode, "line")
                && !TextUtils.equals(targetAuthProviderCode, "guest")) {
            if (c != null) {
                c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            }
            return;
        }

        // The SDK check always completes its callback synchronously, so AuthManager is reached
        // within this call only when the provider's SDK is initialized or needs no check.
        checkTargetAuthProviderCodeInitializeSdk(md.getApiDomain(), targetAuthProviderCode, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/checkTargetAuthProviderInitializeSdk - Error : %s", result.getError());
                    if (c != null) {
                        // The check's error is copied into a new error with this call's domain.
                        setCallbackBuildError(md.getApiDomain(), result, c);
                    }
                } else {
                    LogUtils.d(TAG, "loginForTransferAccount/checkTargetAuthProviderInitializeSdk - Success");
                    // The activity and provider code captured here are the values that passed
                    // validation.
                    AuthManager.get().loginForTransferAccount(activity, targetAuthProviderCode, c, md);
                }
            }
        });
    }

    public static void transferAccount(String targetGameAccountId, NcCallback cb) {
        transferAccount(targetGameAccountId, cb, null);
    }

    public static void transferAccount(String targetGameAccountId, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "transferAccount", NcDomain.NcAuth_TransferAccount);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);

        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));

        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().moveGameAccountId(targetGameAccountId, cb, md);
    }

    public static void loginViaAuthProviderCode(Activity activity, String authProviderCode, NcCallback cb) {
        loginViaAuthProviderCode(activity, authProviderCode, cb, null);
    }

    public static void loginViaAuthProviderCode(Activity activity, String authProviderCode, NcCallback cb, MetaData metaData) {
        final MetaData md = MetaData.get(metaData).setApiInfo(TAG, "loginViaAuthProviderCode", NcDomain.NcAuth_LoginViaAuthProviderCode);
        final NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        // TextUtils.equals handles null, so a null code also requires activity, and
        // NotEmptyValidator then rejects the null code anyway.
        if(!TextUtils.equals(authProviderCode, "guest")) {// guest 는 activity 필요없음.
            validate.addValidator(new NotNullValidator("activity", activity));
        }
        validate.addValidator(new NotEmptyValidator("authProviderCode", authProviderCode));
        if (!validate.isValid()) {
            return;
        }

        // The same seven codes as loginForTransferAccount, in a different order. The set must stay
        // in step with the branches of checkTargetAuthProviderCodeInitializeSdk.
        if (!TextUtils.equals(authProviderCode, "google")
                && !TextUtils.equals(authProviderCode, "facebook")
                && !TextUtils.equals(authProviderCode, "plaync")
                && !TextUtils.equals(authProviderCode, "twitter")
                && !TextUtils.equals(authProviderCode, "guest")
                && !TextUtils.equals(authProviderCode, "gamania")
                && !TextUtils.equals(authProviderCode, "line")) {
            if (c != null) {
                c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            }
            return;
        }

        // As in loginForTransferAccount, this completes synchronously, and AuthManager is called
        // only on a success result.
        checkTargetAuthProviderCodeInitializeSdk(md.getApiDomain(), authProviderCode, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginViaAuthProviderCode/checkTargetAuthProviderInitializeSdk - Error : %s", result.getError());
                    if (c != null) {
                        setCallbackBuildError(md.getApiDomain(), result, c);
                    }
                } else {
                    LogUtils.d(TAG, "loginViaAuthProviderCode/checkTargetAuthProviderInitializeSdk - Success");
                    // For "guest", activity may still be null here, because its null check was
                    // skipped.
                    AuthManager.get().loginViaAuthProviderCode(activity, authProviderCode, c, md);
                }
            }
        });
    }

    public static void logoutAll(Activity activity, NcCallback cb) {
        logoutAll(activity, cb, null);
    }

    public static void logoutAll(Activity activity, NcCallback cb,
                                 MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "logoutAll", NcDomain.NcAuth_LogoutAll);
        cb = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(cb, md);
        // Unlike logout, this path requires a non-null activity.
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }
        AuthManager.get().logoutAll(activity, cb, md);
    }

    /**
     * Completes cb once when it is non-null. If the code names a provider with an unregistered
     * module callback, it reports NOT_INITIALIZED with that SDK's message; otherwise it reports
     * success. For example, "gamania" without a Beanfun module gives "NcBeanfunSdk is not
     * initialized", while "plaync" and "guest" go straight to success.
     */
    private static void checkTargetAuthProviderCodeInitializeSdk(int apiDomain, String authProviderCode, NcCallback cb) {
        if (TextUtils.equals(authProviderCode, "google") && !checkSdkInitialize("google")) {
            LogUtils.e(TAG, "NcGoogleSdk is not initialized");
            if (cb != null) {
                cb.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcGoogleSdk is not initialized"));
            }
        } else if (TextUtils.equals(authProviderCode, "facebook") && !checkSdkInitialize("facebook")) {
            LogUtils.e(TAG, "NcFacebookSdk is not initialized");
            if (cb != null) {
                cb.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcFacebookSdk is not initialized"));
            }
        } else if (TextUtils.equals(authProviderCode, "twitter") && !checkSdkInitialize("twitter")) {
            LogUtils.e(TAG, "NcTwitterSdk is not initialized");
            if (cb != null) {
                cb.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcTwitterSdk is not initialized"));
            }
        } else if (TextUtils.equals(authProviderCode, "gamania") && !checkSdkInitialize("gamania")) {
            LogUtils.e(TAG, "NcBeanfunSdk is not initialized");
            if (cb != null) {
                cb.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcBeanfunSdk is not initialized"));
            }
        } else if (TextUtils.equals(authProviderCode, "line") && !checkSdkInitialize("line")) {
            LogUtils.e(TAG, "NcLineSdk is not initialized");
            if (cb != null) {
                cb.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcLineSdk is not initialized"));
            }
        } else {
            // Also reached for codes this method does not know, which the callers have already
            // filtered out.
            if (cb != null) {
                cb.onCompleted(NcResultBuilder.buildSuccess());
            }
        }
    }

    /**
     * Callers reach this only when result.hasError() is true, so getError() is expected to be
     * present. optInt and optString fall back to 0 and an empty string if the "error" or "message"
     * keys are missing.
     */
    private static void setCallbackBuildError(int apiDomain, NcResult result, NcCallback cb) {
        cb.onCompleted(NcResultBuilder.buildError(
                apiDomain,
                result.getError().optInt("error"),
                result.getError().optString("message")
        ));
    }

    private static void refreshSession() {
        // Uses the no-argument MetaData.get and passes a null callback, so no caller is told the
        // outcome of the refresh.
        MetaData md = MetaData.get().setApiInfo(TAG, "refreshSession", NcDomain.NcAuth_RefreshSession);
        AuthManager.get().refreshSession(null, md);
    }

    private static void oauthToken() {
        oauthToken(null);
    }

    /**
     * The listener, which is null in the no-argument form, is passed unchanged to AuthManager
     * along with freshly built metadata.
     */
    private static void oauthToken(BaseHttpRequest.Listener listener) {
        MetaData md = MetaData.get().setApiInfo(TAG, "oauthToken", NcDomain.NcAuth_OauthToken);
        AuthManager.get().oauthToken(listener, md);
    }

}
