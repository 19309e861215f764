/*
 * Keeps the SDK's process-wide settings in static fields and answers calls that read and change
 * them. These cover app identity and context, language, region and country, SMS reception, device
 * id, environment and server addresses. Most public calls build a Validate from the MetaData,
 * either as Validate(md) or Validate(md, false), and return early with null, false or nothing when
 * it fails. The *Internal variants read the same fields with no validation. The calls that take a
 * callback wrap it with ApiLogHelper, so a failed check and the final answer both go through the
 * wrapped callback.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.RequestPermissionFragment;
import com.sybenex.android.mop.internal.WebViewFragment;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static entry points of the SDK itself: initialization, settings and device information.
 */
public class NcMobileSdk {
    private static final String TAG = "NcMobileSdk";
    private static final String SDK_VERSION = "1.0.0";

    private static Context mApplicationContext;
    /**
     * This is set only by a valid initialize, and nothing in this class clears it.
     */
    private static boolean mInitialized = false;
    private static String mAppId;
    private static String mAppSignature;
    private static String mAppVersion;
    private static String mLanguageCode;
    private static String mRegion;
    private static String mCountryCode;
    /**
     * SMS reception stays on until the game turns it off; isSmsAvailable also needs a capable
     * device.
     */
    private static boolean mSmsReceptionEnabled = true;
    private static boolean mForceErrorPayComplete = false;

    private NcMobileSdk() {
    }

    public static void initialize(Context context, String appId, String appSignature, String appVersion) {
        initialize(context, appId, appSignature, appVersion, null);
    }

    /**
     * Keeps the app's identity and context; from then on the calls that need an initialized SDK pass.
     */
    public static void initialize(Context context, String appId, String appSignature, String appVersion, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcMobileSdk_Initialize);

        // The check runs before any field is set, so a failed initialize leaves earlier values as
        // they were.
        Validate validate = new Validate(md, false);
        validate.addValidator(new NotNullValidator("context", context));
        validate.addValidator(new NotEmptyValidator("appId", appId));
        // appSignature and appVersion are only logged, not checked, so either may be null or
        // empty.
        validate.setLog("appSignature=%s, appVersion=%s", appSignature, appVersion);
        if (!validate.isValid()) {
            return;
        }
        setApplicationContextInternal(context);
        mAppId = appId;
        mAppSignature = appSignature;
        mAppVersion = appVersion;
        mInitialized = true;
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    public static Context getApplicationContext() {
        return mApplicationContext;
    }

    public static void setApplicationContextInternal(Context context) {
        // Only the application context is kept, so an Activity passed in is not held. A null
        // context leaves any earlier context in place.
        if (context != null) {
            mApplicationContext = context.getApplicationContext();
        }
    }

    public static void setEnableLog(boolean isShow, MetaData metaData) {
        // The switch is applied before Validate runs and stays whatever isValid answers.
        NcEnvironment.get().setEnableLog(isShow);
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setEnableLog", NcDomain.NcMobileSdk_SetEnableLog);
        Validate validate = new Validate(md, false);
        validate.setLog("isShow=%s", isShow);
        validate.isValid();
    }

    public static void setEnableMapLog(boolean enabled, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setEnableMapLog", NcDomain.NcMobileSdk_SetEnableMapLog);
        Validate validate = new Validate(md, false);
        validate.setLog("enabled=%s", enabled);
        // The result of isValid is not used; the map log setting is applied either way.
        validate.isValid();
        MapManager.get().setEnableMapLog(enabled);
    }

    public static void setAddress(Map<String, String> address) {
        setAddress(address, null);
    }

    /**
     * Keys "api_url" (the platform API host) and "login_web_url" (the web login host).
     */
    public static void setAddress(Map<String, String> address, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setAddress", NcDomain.NcMobileSdk_SetAddress);
        Validate validate = new Validate(md, false);
        validate.addValidator(new NotEmptyValidator("address", address));
        if (!validate.isValid()) {
            return;
        }
        // A key missing from the map passes null for that host. Only the map itself has to be
        // non-empty.
        NcEnvironment.get().setAddress(address.get("api_url"), address.get("login_web_url"));
    }

    public static String getSdkVersion(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getSdkVersion", NcDomain.NcMobileSdk_GetSdkVersion);
        // Validation runs only for its logging; the version is returned either way.
        new Validate(md, false).isValid();
        return SDK_VERSION;
    }

    public static String getSdkVersionInternal() {
        return SDK_VERSION;
    }

    public static void updateAppVersion(String appVersion, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "updateAppVersion", NcDomain.NcMobileSdk_UpdateAppVersion);
        Validate validate = new Validate(md);
        validate.addValidator(new NotEmptyValidator("appVersion", appVersion));
        if (!validate.isValid()) {
            return;
        }
        mAppVersion = appVersion;
    }

    public static String getAppVersion(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAppVersion", NcDomain.NcMobileSdk_GetAppVersion);
        // A null return can mean either a failed check or a version that was never set.
        if (!new Validate(md).isValid()) {
            return null;
        }
        return mAppVersion;
    }

    public static String getAppVersionInternal() {
        return mAppVersion;
    }

    public static String getAppId(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAppId", NcDomain.NcMobileSdk_GetAppId);
        if (!new Validate(md).isValid()) {
            return null;
        }
        return mAppId;
    }

    public static String getAppIdInternal() {
        return mAppId;
    }

    public static String getAppSignature(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAppSignature", NcDomain.NcMobileSdk_GetAppSignature);
        if (!new Validate(md).isValid()) {
            return null;
        }
        return mAppSignature;
    }

    public static String getAppSignatureInternal() {
        return mAppSignature;
    }

    public static String getDeviceId() {
        return getDeviceId(null);
    }

    /**
     * An id made once per install and kept from then on.
     */
    public static String getDeviceId(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getDeviceId", NcDomain.NcMobileSdk_GetDeviceId);
        if (!new Validate(md).isValid()) {
            return null;
        }
        return getDeviceIdInternal();
    }

    /**
     * synchronized so two first calls at the same time cannot each make and store a different id.
     */
    static synchronized String getDeviceIdInternal() {
        String deviceId = NcPreference.getDeviceId();
        // An empty stored id counts as none and is replaced.
        if (TextUtils.isEmpty(deviceId)) {
            // A random UUID with its dashes removed: 32 hex characters.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            NcPreference.setDeviceId(deviceId);
        }
        return deviceId;
    }

    public static String getDeviceLanguageCode(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getDeviceLanguageCode", NcDomain.NcMobileSdk_GetDeviceLanguageCode);
        new Validate(md, false).isValid();
        return Locale.getDefault().getLanguage();
    }

    /**
     * The country of the mobile network the device is on (ISO 3166, upper case); "" without one.
     */
    public static String getMobileCountryCode(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getMobileCountryCode", NcDomain.NcMobileSdk_GetMobileCountryCode);
        if (!new Validate(md).isValid()) {
            return null;
        }
        TelephonyManager tm = getTelephonyManager();
        // Without an application context there is no TelephonyManager and the answer is "".
        // Example: network "kr" gives "KR"; Locale.US keeps the upper-casing the same on every
        // device locale.
        return tm == null ? "" : tm.getNetworkCountryIso().toUpperCase(Locale.US);
    }

    /**
     * The country of the SIM's provider (ISO 3166, upper case); "" without a SIM.
     */
    public static String getSimCountryCode(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getSimCountryCode", NcDomain.NcMobileSdk_GetSimCountryCode);
        if (!new Validate(md).isValid()) {
            return null;
        }
        TelephonyManager tm = getTelephonyManager();
        return tm == null ? "" : tm.getSimCountryIso().toUpperCase(Locale.US);
    }

    public static void setLanguageCode(String languageCode, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setLanguageCode", NcDomain.NcMobileSdk_SetLanguageCode);
        Validate validate = new Validate(md);
        validate.addValidator(new NotEmptyValidator("languageCode", languageCode));
        if (!validate.isValid()) {
            return;
        }
        // Stored as given. getLanguageCodeInternal, and with it NcHttpRequest's Accept-Language
        // header, use it from then on.
        mLanguageCode = languageCode;
    }

    /**
     * The language the game set, or else the device's.
     */
    public static String getLanguageCode(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getLanguageCode", NcDomain.NcMobileSdk_GetLanguageCode);
        if (!new Validate(md).isValid()) {
            return null;
        }
        return getLanguageCodeInternal();
    }

    public static String getLanguageCodeInternal() {
        // A null or empty code falls back to the device locale, which is read on each call.
        return TextUtils.isEmpty(mLanguageCode) ? Locale.getDefault().getLanguage() : mLanguageCode;
    }

    /**
     * The region the game runs in; while set, it is the country code.
     */
    public static void setRegion(String region, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setRegion", NcDomain.NcMobileSdk_SetRegion);
        Validate validate = new Validate(md);
        // The region is only logged and never checked. An empty or null region clears the
        // override, since getCountryCodeInternal skips an empty one.
        validate.setLog("region=%s", region);
        if (!validate.isValid()) {
            return;
        }
        mRegion = region;
    }

    public static String getCountryCode(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getCountryCode", NcDomain.NcMobileSdk_GetCountryCode);
        if (!new Validate(md).isValid()) {
            return null;
        }
        return getCountryCodeInternal();
    }

    /**
     * The region the game set, or else the country found the last time (found now if never).
     */
    public static String getCountryCodeInternal() {
        // Example: with region "JP" set the answer is "JP" whatever the SIM says. With no region,
        // the answer is the cached device country.
        if (!TextUtils.isEmpty(mRegion)) {
            return mRegion;
        }
        // The device country is cached for the process and found again only by refreshCountryCode.
        if (mCountryCode == null) {
            mCountryCode = findCountryCode();
        }
        return mCountryCode;
    }

    /**
     * Finds the device's country again and answers the country code.
     */
    public static String refreshCountryCode(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "refreshCountryCode", NcDomain.NcMobileSdk_RefreshCountryCode);
        if (!new Validate(md).isValid()) {
            return null;
        }
        // This updates the cache, but a region the game set still wins in the answer.
        mCountryCode = findCountryCode();
        return getCountryCodeInternal();
    }

    /**
     * The SIM's country, else the mobile network's, else the device locale's.
     */
    private static String findCountryCode() {
        TelephonyManager tm = getTelephonyManager();
        // The SIM country comes first, then the network's, then the locale's, each empty result
        // falling to the next. Example: no SIM and network "de" gives "DE".
        String country = tm == null ? null : tm.getSimCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // The locale's country can be empty, so "" is the answer when all three sources give
        // nothing.
        return country.toUpperCase(Locale.US);
    }

    /**
     * True when the device can take SMS and the game has not turned SMS reception off.
     */
    public static boolean isSmsAvailable(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "isSmsAvailable", NcDomain.NcMobileSdk_IsSmsAvailable);
        if (!new Validate(md).isValid()) {
            return false;
        }
        TelephonyManager tm = getTelephonyManager();
        // Without an application context tm is null and the answer is false.
        return mSmsReceptionEnabled && tm != null && tm.isSmsCapable();
    }

    public static void setSmsReceptionEnabled(boolean enable, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setSmsReceptionEnabled", NcDomain.NcMobileSdk_SetSmsReceptionEnabled);
        Validate validate = new Validate(md);
        validate.setLog("enable=%s", enable);
        if (!validate.isValid()) {
            return;
        }
        mSmsReceptionEnabled = enable;
    }

    public static void setConfigurationServerUrl(String configurationServerUrl, String bucketName, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setConfigurationServerUrl", NcDomain.NcMobileSdk_SetConfigurationServerUrl);
        Validate validate = new Validate(md, false);
        validate.addValidator(new NotEmptyValidator("configurationServerUrl", configurationServerUrl));
        // bucketName is only logged; only the URL is kept.
        validate.setLog("bucketName=%s", bucketName);
        if (!validate.isValid()) {
            return;
        }
        NcEnvironment.get().setConfigurationServerUrl(configurationServerUrl);
    }

    public static String getConfigurationServerUrl(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getConfigurationServerUrl", NcDomain.NcMobileSdk_GetConfigurationServerUrl);
        new Validate(md, false).isValid();
        return NcEnvironment.get().getConfigurationServerUrl();
    }

    /**
     * As NcConfiguration.getConfiguration.
     */
    public static void getConfiguration(String appVersion, List<String> customFieldKeys, NcCallback cb, MetaData metaData) {
        NcConfiguration.getConfiguration(TAG, NcDomain.NcMobileSdk_GetConfiguration, appVersion, customFieldKeys, cb, metaData);
    }

    /**
     * As NcConfiguration.getMaintenanceInfo.
     */
    public static void getMaintenanceInfo(String appVersion, String languageCode, NcCallback cb, MetaData metaData) {
        NcConfiguration.getMaintenanceInfo(TAG, NcDomain.NcMobileSdk_GetMaintenanceInfo, appVersion, languageCode, cb, metaData);
    }

    /**
     * As NcConfiguration.showMaintenanceInfo.
     */
    public static void showMaintenanceInfo(Activity activity, String appVersion, String languageCode, NcCallback cb, MetaData metaData) {
        NcConfiguration.showMaintenanceInfo(TAG, NcDomain.NcMobileSdk_ShowMaintenanceInfo, activity, appVersion, languageCode, cb, metaData);
    }

    /**
     * Adds the entries to the SDK's environment; false when there are none.
     */
    public static boolean setEnvironment(Map<String, String> environment, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setEnvironment", NcDomain.NcMobileSdk_SetEnvironment);
        Validate validate = new Validate(md, false);
        validate.addValidator(new NotEmptyValidator("environment", environment));
        if (!validate.isValid()) {
            return false;
        }
        NcEnvironment.get().setEnvironment(environment);
        return true;
    }

    public static Map<String, String> getEnvironment(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getEnvironment", NcDomain.NcMobileSdk_GetEnvironment);
        new Validate(md, false).isValid();
        return NcEnvironment.get().getEnvironment();
    }

    /**
     * A test hook: while set, completing a payment answers an error.
     */
    public static void setForceErrorPayComplete(boolean force) {
        mForceErrorPayComplete = force;
    }

    public static boolean isForceErrorPayComplete() {
        return mForceErrorPayComplete;
    }

    /**
     * Shows url in the SDK's web view screen, with authRequired carrying the signed-in session to the page;
     * the answer comes when the screen closes.
     */
    public static void openWebView(Activity activity, String url, boolean authRequired, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "openWebView", NcDomain.NcMobileSdk_OpenWebView);
        // The callback is wrapped first, and Validate gets the wrapped one, so a failed check and
        // the screen's answer reach the caller the same way.
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotEmptyValidator("url", url));
        validate.setLog("authRequired=%s", authRequired);
        if (!validate.isValid()) {
            return;
        }
        // Without authRequired the page gets null in place of the session.
        WebViewFragment.open(activity, url, authRequired ? NcPreference.getSession() : null, c);
    }

    /**
     * The listener hears the custom links of the pages in the SDK's web view.
     */
    public static void setOnWebViewEventListener(OnWebViewEventListener listener, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setOnWebViewEventListener", NcDomain.NcMobileSdk_SetOnWebViewEventListener);
        if (!new Validate(md).isValid()) {
            return;
        }
        WebViewReceiverHandler.setWebViewEventListener(listener);
    }

    /**
     * Asks the user for the permissions not yet granted; answers {is_granted_all, details[{permission,
     * is_granted, is_checked_never_ask_again}]}.
     */
    public static void checkRuntimePermissions(Activity activity, String[] permissions, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "checkRuntimePermissions", NcDomain.NcMobileSdk_CheckRuntimePermissions);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        // The array becomes a list for the validator, and null stays null.
        validate.addValidator(new NotEmptyValidator("permissions", permissions == null ? null : Arrays.asList(permissions)));
        if (!validate.isValid()) {
            return;
        }
        requestPermissions(activity, permissions, c);
    }

    /**
     * As checkRuntimePermissions for one permission, for the SDK's own screens.
     */
    public static void checkRuntimePermission(Activity activity, String permission, NcCallback cb) {
        // No validation or log wrapper here; the caller passes a usable activity and permission
        // itself.
        requestPermissions(activity, new String[] {permission}, cb);
    }

    private static void requestPermissions(Activity activity, String[] permissions, final NcCallback cb) {
        // Below API 23, permissions are granted at install, so the answer comes at once without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cb.onCompleted(RequestPermissionFragment.buildSuccessLowerApi23());
            return;
        }
        boolean isGrantedAll = true;
        // &= checks every permission, and one denied makes the whole false. Example: CAMERA
        // granted and RECORD_AUDIO not gives false, and the screen below gets both, granted ones
        // included.
        for (String permission : permissions) {
            isGrantedAll &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (isGrantedAll) {
            cb.onCompleted(RequestPermissionFragment.buildSuccessAllGrantedPermission(permissions));
            return;
        }
        // This is registered before the screen starts so its result has a receiver. The first
        // parameter is taken as the NcResult.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                cb.onCompleted((NcResult) params[0]);
                return null;
            }
        });
        Bundle data = new Bundle();
        data.putStringArray(RequestPermissionFragment.EXTRA_KEY_PERMISSIONS, permissions);
        Utils.startNcActivity(activity, RequestPermissionFragment.class, data);
    }

    /**
     * Shows the terms and privacy policy (urls "terms_url" and "privacy_url") for the user to agree to;
     * cancelling answers USER_CANCELED.
     */
    public static void showAgreement(Activity activity, int type, Map<String, String> urls, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "showAgreement", NcDomain.NcMobileSdk_ShowAgreement);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotNullValidator("activity", activity));
        // type and urls are only logged, not checked; a null urls map goes on to AgreementManager
        // as it is.
        validate.setLog("type=%s, urls=%s", type, urls);
        if (!validate.isValid()) {
            return;
        }
        AgreementManager.get().showAgreement(activity, type, urls, c, md);
    }

    private static TelephonyManager getTelephonyManager() {
        // This is null until a context is set. Callers then answer "" or false, and
        // findCountryCode falls back to the locale.
        return mApplicationContext == null ? null : (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
