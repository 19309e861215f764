/*
 * Initializes NcFacebookSdk from a JSON string holding a readPermissions string array plus
 * metadata. Unlike the other bridges, it runs on the calling thread rather than the UI thread and
 * has no Unity callback. A JSONException is only printed through printJsonErrorMessage under
 * NcFacebookSdk_Initialize.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcFacebookSdk;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;

import org.json.JSONException;

public class NcFacebookSdkUnity {
    private static final String TAG = NcFacebookSdkUnity.class.getSimpleName();

    public static void initialize(final String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);

            NcFacebookSdk.initialize(
                    params.getStringArray("readPermissions"),
                    params.getMetaData());
        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcFacebookSdk_Initialize, e);
        }
    }
}
