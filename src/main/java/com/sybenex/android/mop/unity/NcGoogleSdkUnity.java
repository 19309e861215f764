/*
 * Initializes NcGoogleSdk from a JSON parameter string, passing its readPermissions string array
 * and metadata. It runs on the caller's thread with no callback; a JSONException only goes to
 * UnityUtils.printJsonErrorMessage, and no reply is sent to Unity.
 */
package com.sybenex.android.mop.unity;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcGoogleSdk;
import com.sybenex.android.mop.unity.utils.SdkParams;
import com.sybenex.android.mop.unity.utils.UnityUtils;

import org.json.JSONException;

public class NcGoogleSdkUnity {
  private static final String TAG = NcGoogleSdkUnity.class.getSimpleName();

  public static void initialize(final String jsonParamsString) {
    try {
      SdkParams params = new SdkParams(jsonParamsString);
      NcGoogleSdk.initialize(params.getStringArray("readPermissions"), params.getMetaData());
    } catch (JSONException e) {
      UnityUtils.printJsonErrorMessage(NcDomain.NcGoogleSdk_Initialize, e);
    }
  }
}
