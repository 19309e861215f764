package com.sybenex.android.mop.cligate.common;

import android.content.Context;

import com.google.gson.Gson;
import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.cligate.model.AccountData;

/**
 * The gateway account kept in the app's preferences, as Gson JSON.
 */
public class PreferenceUtil
{
    private static final String NAME = "cligate";
    private static final String KEY_ACCOUNT_DATA = "account_data";

    /** The stored account, or null when none is stored. */
    public static AccountData getAccountData()
    {
        String json = NcMobileSdk.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .getString(KEY_ACCOUNT_DATA, null);
        return json == null ? null : new Gson().fromJson(json, AccountData.class);
    }
}
