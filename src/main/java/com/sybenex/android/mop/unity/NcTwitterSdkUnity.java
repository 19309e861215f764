/*
 * Passes Unity's JSON arguments to NcTwitterSdk.initialize synchronously on the calling thread.
 * There is no Unity callback, so on a JSONException the error is only printed through
 * UnityUtils.printJsonErrorMessage and initialize is not reached.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcTwitterSdk;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;

import org.json.JSONException;

public class NcTwitterSdkUnity {
    private static final String TAG = NcTwitterSdkUnity.class.getSimpleName();

    public static void initialize(String jsonParamsString) {
        try {
            SdkParams params = new SdkParams(jsonParamsString);

            NcTwitterSdk.initialize(params.getMetaData());

        } catch (JSONException e) {
            UnityUtils.printJsonErrorMessage(NcDomain.NcTwitterSdk_Initialize, e);
        }
    }
}
