/*
 * Lets a JSON-driven caller initialise, activate and deactivate NcConsole, all synchronously on
 * the calling thread, with the results returned as booleans. initialize picks between the two
 * NcConsole.initialize overloads depending on whether an "options" object is present.
 */
package com.sybenex.android.mop.unity;

import android.util.Log;

import com.sybenex.android.mop.NcConsole;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NC Console
 */
public class NcConsoleUnity {
    private static final String TAG = NcConsoleUnity.class.getSimpleName();

    private NcConsoleUnity() {

    }

    /**
     * {@link NcConsole#initialize(android.app.Activity, String)}, {@link NcConsole#initialize(android.app.Activity, String, NcConsole.Options)}
     */
    public static boolean initialize(String jsonParamsString) {
        try {
            Log.d(TAG, "NcConsoleUnity Initialize : " + jsonParamsString);
            SdkParams p = new SdkParams(jsonParamsString);

            String apiKey = p.getString("apiKey");
            JSONObject jsonOptions = p.getJsonObject("options");

            // A missing "options" object selects the two-argument overload and leaves every option
            // to the SDK.
            if (jsonOptions == null)
                return NcConsole.initialize(UnityPlayer.currentActivity, apiKey);


            NcConsole.Options options = new NcConsole.Options();
            // isNull is true both for a missing key and for JSON null, so {"Tag": null} and {}
            // each give a null tag; ServerHost on the next line follows the same rule.
            options.setTag(jsonOptions.isNull("Tag") ? null : jsonOptions.getString("Tag"));
            options.setServerHost(jsonOptions.isNull("ServerHost") ? null : jsonOptions.getString("ServerHost"));


            return NcConsole.initialize(UnityPlayer.currentActivity, apiKey, options);

        } catch (JSONException e) {
            // Any JSON failure is logged here and then reported to the caller as false.
            LogUtils.e(TAG, "JSON Exception", e);
        }

        return false;
    }

    /**
     * {@link NcConsole#activate()}
     */
    public static boolean activate() {
        return NcConsole.activate();
    }


    /**
     * {@link NcConsole#deactivate()}
     */
    public static boolean deactivate() {
        return NcConsole.deactivate();
    }
}
