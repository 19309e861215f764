/*
 * Runs a list of argument checks before an SDK API call and reports the first failure. Callers add
 * validators and may call setLog, then call isValid once; the validator list and the log format
 * are read at that moment to build the API log parameters and the debug line. isValid rejects the
 * call if SDK initialization is required but absent, and otherwise checks the validators in
 * insertion order. On either failure, it logs a warning, sends an error NcResult to the callback
 * if one was given, and returns false; the callback is never called on success.
 */
package com.sybenex.android.mop.internal.validate;

import android.text.TextUtils;

import com.sybenex.android.mop.ApiLogManager;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Validate {
    private static final String TAG = Validate.class.getSimpleName();

    /**
     * Never null once constructed, because a null argument is replaced by a fresh MetaData.
     */
    private MetaData mMetaData;

    private NcCallback mCallback;
    private List<AbstractValidator> mValidatorList;

    /**
     * Extra log text and its arguments from setLog; both stay null unless setLog ran while logging
     * was enabled.
     */
    private String mFormat = null;
    private Object[] mArgs = null;
    /**
     * Defaults to true in the constructors that omit it.
     */
    private boolean mSdkInitializationRequired;

    public Validate(NcCallback callback, MetaData metaData, boolean sdkInitializationRequired) {
        mValidatorList = new ArrayList<>();
        mMetaData = metaData;
        mCallback = callback;
        if (mMetaData == null) {
            mMetaData = new MetaData();
        }

        mSdkInitializationRequired = sdkInitializationRequired;
    }

    public Validate(MetaData metaData) {
        this(null, metaData, true);
    }

    public Validate(MetaData metaData, boolean sdkInitializationRequired) {
        this(null, metaData, sdkInitializationRequired);
    }

    public Validate(NcCallback callback, MetaData metaData) {
        this(callback, metaData, true);
    }

    public void addValidator(AbstractValidator validator) {
        mValidatorList.add(validator);
    }

    public void setLog(String format, Object... args) {
        // With logging off, nothing is stored, so the extra arguments appear neither in the debug
        // line nor in the API log parameters.
        if (!NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }
        // Null arguments are replaced with the string "null" in the passed array itself.
        for (int i = 0; i < args.length; ++i) {
            if (args[i] == null) {
                args[i] = "null";
            }
        }
        mFormat = format;
        mArgs = args;
    }

    public boolean isValid() {
        // The API log start is recorded before any check, so calls that fail are logged too.
        if (ApiLogManager.get().isActive(mMetaData)) {
            ApiLogManager.get().start(getLogParams(), mMetaData);
        }

        if (NcEnvironment.get().getCurrentEnableLog()) {
            if (mMetaData != null) {
                LogUtils.d(mMetaData.getApiClass(), getLog());
            } else {
                LogUtils.d("ApiCalled", getLog());
            }
        }

        //Check Validate NcMobileSdk initialize
        if (mSdkInitializationRequired && !NcMobileSdk.isInitialized()) {

            // The initialization check runs before the validators, so an uninitialized SDK reports
            // NOT_INITIALIZED even when the arguments are also bad.
            String errorDesc = "The SDK has not been initialized, make sure to call NcMobileSdk.initialize() first.";

            if (mMetaData != null) {
                LogUtils.w(mMetaData.getApiClass(), String.format("%s Error : %s", mMetaData.getApiMethod(), errorDesc));
            }

            if (mCallback != null) {
                mCallback.onCompleted(
                        NcResultBuilder.buildError((mMetaData != null ? mMetaData.getApiDomain() : NcDomain.NcMobileSdk_Initialize.getCode()), NcError.Error.NOT_INITIALIZED, errorDesc)
                );
            }

            return false;
        }

        boolean isValid = true;
        String error = null;

        // Stops at the first failing validator, so only its message is reported, even if later
        // ones would also fail.
        for (AbstractValidator validator : mValidatorList) {
            if (!validator.isValid()) {
                error = validator.getDisplayErrorMessage();
                isValid = false;
                break;
            }
        }

        if (isValid) {
            return true;
        }

        if (mMetaData != null) {
            LogUtils.w(mMetaData.getApiClass(), String.format("%s Error : %s", mMetaData.getApiMethod(), error));
        }

        // The error domain comes from the metadata, with the NcMobileSdk_Initialize code as the
        // fallback when metadata is missing; the error is INVALID_PARAMETER with the validator's
        // message.
        if (mCallback != null) {
            mCallback.onCompleted(
                    NcResultBuilder.buildError((mMetaData != null ? mMetaData.getApiDomain() : NcDomain.NcMobileSdk_Initialize.getCode()), NcError.Error.INVALID_PARAMETER, error)
            );
        }


        return false;
    }

    private String getLog() {
        if (mMetaData == null) {
            return "";
        }

        // Example: method login with validators id=abc and pw=null, plus setLog("x=%s", 1), gives
        // "login[id=abc, pw=null, x=1]".
        StringBuilder b = new StringBuilder();
        b.append(mMetaData.getApiMethod());
        b.append("[");

        int length = mValidatorList.size();
        for (int i = 0; i < length; ++i) {
            AbstractValidator validator = mValidatorList.get(i);

            b.append(validator.getName());
            b.append("=");
            b.append(validator.getDisplayValue());

            if (i < length - 1) {
                b.append(", ");
            }
        }

        if (!TextUtils.isEmpty(mFormat)) {
            if (length > 0) {
                b.append(", ");
            }
            // A format that does not match its arguments is logged and skipped, but the separator
            // appended before it stays in place.
            try {
                b.append(String.format(mFormat, mArgs));
            } catch (Exception e) {
                LogUtils.e(TAG, "getLog() Exception", e);
            }
        }

        b.append("]");

        return b.toString();
    }

    private JSONObject getLogParams() {
        JSONObject params = new JSONObject();

        try {
            for (AbstractValidator validator : mValidatorList) {
                params.put(validator.getName(), validator.getJsonValue());
            }
            if (!TextUtils.isEmpty(mFormat) && mArgs != null) {
                // Keys come from the format text: each comma-separated piece is cut at its first
                // '=' and trimmed, and the pieces pair with the arguments by index, up to the
                // shorter count. Example: "id=%s, count=%d" with ("a", 3) gives the keys id and
                // count.
                String[] keys = mFormat.split(",");
                int length = (keys.length < mArgs.length ? keys.length : mArgs.length);
                for (int i = 0; i < length; ++i) {
                    String key = keys[i].split("=")[0].trim();
                    String value = Utils.getJsonEscapedString(mArgs[i]);

                    if (key != null && value != null) {
                        params.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop early, and the parameters added so far are still
            // returned.
            LogUtils.e(mMetaData.getApiClass(), "JSONException", e);
        }

        return params;
    }

}
