/*
 * Initializes NcLineSdk with the metadata parsed from a JSON parameter string, on the caller's
 * thread and without a callback; a JSONException only goes to UnityUtils.printJsonErrorMessage,
 * and nothing is sent back to Unity.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcLineSdk;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;

import org.json.JSONException;

public class NcLineSdkUnity {
  private static final String TAG = NcLineSdkUnity.class.getSimpleName();

  public static void initialize(final String jsonParamsString) {
    try {
      SdkParams params = new SdkParams(jsonParamsString);
      NcLineSdk.initialize(params.getMetaData());
    } catch (JSONException e) {
      UnityUtils.printJsonErrorMessage(NcDomain.NcLineSdk_Initialize, e);
    }
  }
}
