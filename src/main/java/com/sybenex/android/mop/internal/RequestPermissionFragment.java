/*
 * Requests Android runtime permissions and reports the outcome as an NcResult. onStart reads the
 * permission names from the fragment arguments and starts the system request.
 * onRequestPermissionsResult turns the answer into a JSON result, and onDestroy reports
 * USER_CANCELED if isFinished is not set by then. Every outcome goes through executeCallback,
 * which hands it to the callback registered under the REQUEST_PERMISSIONS id and then calls
 * finish(). Two static builders produce all-granted results without asking the system.
 */
package com.sybenex.android.mop.internal;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;

public class RequestPermissionFragment extends BaseNcFragment {
    /**
     * Argument key for the String[] of permission names to request; if it is absent or empty, the
     * fragment reports INVALID_PARAMETER instead of asking.
     */
    public static final String EXTRA_KEY_PERMISSIONS = "extra_key_permissions";

    private static final String TAG = RequestPermissionFragment.class.getSimpleName();

    /**
     * Request code passed to requestPermissions; only results that carry it are converted here,
     * and any other code goes to the superclass.
     */
    private static final int REQUEST_PERMISSIONS = 0;

    /**
     * Domain code attached to every error and result built in this fragment.
     */
    private static final int errorDomain = NcDomain.NcMobileSdk_CheckRuntimePermissions.getCode();

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle arguments = getArguments();
        if(arguments == null) {
            executeCallback(NcResultBuilder.buildError(errorDomain, NcError.Error.INVALID_PARAMETER));
            return;
        }

        String[] permissions = arguments.getStringArray(EXTRA_KEY_PERMISSIONS);
        if(permissions == null || permissions.length == 0) {
            executeCallback(NcResultBuilder.buildError(errorDomain, NcError.Error.INVALID_PARAMETER));
            return;
        }

        // The answer arrives later in onRequestPermissionsResult with REQUEST_PERMISSIONS as its
        // request code.
        ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_PERMISSIONS:
                executeCallback(buildSuccess(permissions, grantResults));
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a request that ended without an answer reports USER_CANCELED.
        if (isFinished) {
            return;
        }
        executeCallback(NcResultBuilder.buildError(errorDomain, NcError.Error.USER_CANCELED));
    }

    /**
     * permissions, grantResults가 정상처리(return type : null 아닐)되었는지 여부를 판단한다
     */
    private NcResult buildSuccess(String[] permissions, int[] grantResults) {
        // Arrays that are missing, empty or of unequal length cannot be paired index by index, so
        // they give INVALID_RESPONSE_DATA rather than a partial result.
        if(permissions == null || permissions.length == 0 || grantResults == null || grantResults.length == 0 || permissions.length != grantResults.length) {
            return NcResultBuilder.buildError(errorDomain, NcError.Error.INVALID_RESPONSE_DATA);
        }

        boolean isGrantedAll = true;
        boolean isGranted = false;

        int size = permissions.length;
        JSONArray details = new JSONArray();
        // Example: permissions [CAMERA, RECORD_AUDIO] with grantResults [GRANTED, DENIED] give two
        // detail entries, the second with is_granted false, and is_granted_all ends false.
        for(int i = 0; i < size; i++) {
            isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            NcJSONObject detail = new NcJSONObject();
            detail.put("permission", permissions[i]);
            detail.put("is_granted", isGranted);
            // Only a denied permission is checked for never-ask-again; a granted one always
            // records false here.
            detail.put("is_checked_never_ask_again", (isGranted ? false : checkShowRequestPermissionRationale(permissions[i])));
            details.put(detail);

            if(!isGranted) {
                isGrantedAll = false;
            }
        }

        NcJSONObject response = new NcJSONObject();
        response.put("is_granted_all", isGrantedAll);
        response.put("details", details);

        return NcResultBuilder.buildSuccess(response);
    }

    /*
    rationale을 보여줄 필요가 없으면(다시 묻지 않음) true
     */
    private boolean checkShowRequestPermissionRationale(String permission) {
        // Inverts shouldShowRequestPermissionRationale, so the value is read only for a permission
        // that was just denied, which is how buildSuccess calls it.
        return !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission);
    }

    private void executeCallback(NcResult ret) {
        // If no callback is registered, the result is dropped, but finish() is still called either
        // way.
        InternalCallback callback = InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS);
        if(callback != null) {
            callback.callback(ret);
        }

        finish();
    }

    /*
    모든 권한이 허용된 결과를 만든다
     */
    public static NcResult buildSuccessAllGrantedPermission(String[] permissions) {
        // Builds the same shape as buildSuccess, with every entry granted and never-ask-again
        // false, without consulting the system.
        JSONArray details = new JSONArray();
        for(String permission : permissions) {
            NcJSONObject detail = new NcJSONObject();
            detail.put("permission", permission);
            detail.put("is_granted", true);
            detail.put("is_checked_never_ask_again", false);
            details.put(detail);
        }

        NcJSONObject response = new NcJSONObject();
        response.put("is_granted_all", true);
        response.put("details", details);

        return NcResultBuilder.buildSuccess(response);
    }

    /*
    항상 모든 권한이 허용된 것으로 결과를 만든다
     */
    public static NcResult buildSuccessLowerApi23() {
        // Carries only is_granted_all true; unlike the other two builders, it has no details
        // array.
        NcJSONObject response = new NcJSONObject();
        response.put("is_granted_all", true);

        return NcResultBuilder.buildSuccess(response);
    }
}
