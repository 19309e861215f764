package com.sybenex.android.mop;

import android.util.Base64;

import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.MultiPartClient;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.UserRequest;
import com.sybenex.android.mop.internal.ImageFileUploadHelper;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user: its ids, the accounts and providers linked to it, and its game profile image.
 */
public class NcUser {
    private static final String TAG = "NcUser";
    /** The image type of a profile image uploaded from the device. */
    private static final String IMAGE_TYPE_UPLOAD = "upload";

    private NcUser() {
    }

    public static String getGameAccountId(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getGameAccountId", NcDomain.NcUser_GetGameAccountId);
        return new Validate(md).isValid() ? sessionValue("game_account_id") : null;
    }

    public static String getUserId() {
        return getUserId(null);
    }

    public static String getUserId(MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getUserId", NcDomain.NcUser_GetUserId);
        return new Validate(md).isValid() ? sessionValue("user_id") : null;
    }

    /** A value of the signed-in session; null when no one is signed in. */
    private static String sessionValue(String key) {
        JSONObject session = AuthManager.get().getCurrentSession();
        return session == null ? null : session.optString(key, null);
    }

    public static void getAssociatedAccountInfo(NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAssociatedAccountInfo", NcDomain.NcUser_GetAssociatedAccountInfo);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        if (!new Validate(c, md).isValid()) {
            return;
        }
        UserRequest.getAssociatedAccountInfo(NcPreference.getSession(), new ApiResultListener(c, md)).execute(md);
    }

    public static void getAssociatedAuthProviders(String authProviderCode, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAssociatedAuthProviders", NcDomain.NcUser_GetAssociatedAuthProviders);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("authProviderCode", authProviderCode));
        if (!validate.isValid()) {
            return;
        }
        UserRequest.getAssociatedAuthProviders(authProviderCode, NcPreference.getSession(), new ApiResultListener(c, md)).execute(md);
    }

    /**
     * Answers {accounts: [...]}, the server's array.
     */
    public static void getAccountsByGameCode(String gameCode, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getAccountsByGameCode", NcDomain.NcUser_GetAccountsByGameCode);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("gameCode", gameCode));
        if (!validate.isValid()) {
            return;
        }
        UserRequest.getAccountsByGameCode(gameCode, NcPreference.getSession(), new ApiResultListener(c, md) {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject accounts = new NcJSONObject();
                accounts.put("accounts", response.getData().opt(NcJSONObject.KEY_ARRAY));
                mCallback.onCompleted(NcResultBuilder.buildSuccess(accounts));
            }
        }).execute(md);
    }

    public static void setMyProfileImage(String imageType, String imageKey, Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "setMyProfileImage", NcDomain.NcUser_SetMyProfileImage);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("imageType", imageType));
        validate.addValidator(new NotEmptyValidator("imageKey", imageKey));
        validate.setLog("extraData=%s", extraData);
        if (!validate.isValid()) {
            return;
        }
        registerProfileImage(imageType, imageKey, extraData, c, md);
    }

    /**
     * Registers the image as the game profile image of the user's game account in this app.
     */
    private static void registerProfileImage(String imageType, String imageKey, Map<String, Object> extraData, NcCallback c, MetaData md) {
        NcJSONObject params = NcBackupAuth.toJson(extraData);
        params.put("image_type", imageType);
        params.put("image_key", imageKey);
        UserRequest.registerGameProfileImage(params, NcMobileSdk.getAppIdInternal(), NcPreference.getSession(), new ApiResultListener(c, md)).execute(md);
    }

    public static void getProfileImage(String gameAccountId, Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "getProfileImage", NcDomain.NcUser_GetProfileImage);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("gameAccountId", gameAccountId));
        validate.setLog("extraData=%s", extraData);
        if (!validate.isValid()) {
            return;
        }
        UserRequest.getGameProfileImage(NcBackupAuth.toJson(extraData), NcMobileSdk.getAppIdInternal(), gameAccountId, NcPreference.getSession(),
                new ApiResultListener(c, md)).execute(md);
    }

    /**
     * Uploads image (Base64, as NcUtil.getDeviceResource gives it) and makes it the user's game profile
     * image: the server's upload token names where to send it, its size limit and extensions, which
     * ImageFileUploadHelper checks before it sends.
     */
    public static void uploadMyProfileImage(String image, final Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        final MetaData md = MetaData.get(metaData).setApiInfo(TAG, "uploadMyProfileImage", NcDomain.NcUser_UploadMyProfileImage);
        final NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.addValidator(new NotEmptyValidator("image", image));
        validate.setLog("extraData=%s", extraData);
        if (!validate.isValid()) {
            return;
        }
        final byte[] bytes;
        try {
            bytes = Base64.decode(image, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_PARAMETER, "image is not Base64"));
            return;
        }
        UserRequest.getProfileImageToken(NcPreference.getSession(), new ApiResultListener(c, md) {
            @Override
            public void onResponse(HttpResponse response) {
                try {
                    upload(bytes, response.getData(), extraData, c, md);
                } catch (Exception e) {
                    c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNKNOWN, e.toString()));
                }
            }
        }).execute(md);
    }

    private static void upload(byte[] bytes, JSONObject token, final Map<String, Object> extraData, final NcCallback c, final MetaData md)
            throws Exception {
        // The file is named by the image's format, as the server's extensions name formats.
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        final File file = new File(NcMobileSdk.getApplicationContext().getCacheDir(),
                "ncmop_profile_image" + (type != null && type.startsWith("image/") ? "." + type.substring(6) : ""));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        ImageFileUploadHelper helper = new ImageFileUploadHelper(file, token.optString("file_size"), token.optString("file_extensions"),
                token.optString("upload_url"));
        short check = helper.checkBeforeImageFileUpload();
        if (check != ImageFileUploadHelper.OK) {
            file.delete();
            c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_PARAMETER, String.format(
                    "image refused (%d): %s of %d bytes; allowed: %s up to %s bytes", check, file.getName(), bytes.length,
                    helper.getExtensions(), token.optString("file_size"))));
            return;
        }
        helper.sendImageFile(new MultiPartClient.IResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String body) {
                file.delete();
                try {
                    registerProfileImage(IMAGE_TYPE_UPLOAD, new JSONObject(body).getString("image_key"), extraData, c, md);
                } catch (JSONException e) {
                    c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA, e.toString()));
                }
            }

            @Override
            public void onFailure(int statusCode, String body, Exception e) {
                file.delete();
                try {
                    c.onCompleted(NcResultBuilder.buildError(NcJSONObject.buildNpError(md.getApiDomain(), new NcJSONObject(String.valueOf(body)))));
                } catch (JSONException x) {
                    // No error of the server's: the upload did not reach it.
                    c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNAVAILABLE_SERVER, e != null ? e.toString() : "HTTP " + statusCode));
                }
            }
        });
    }

    public static void removeMyProfileImage(Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        MetaData md = MetaData.get(metaData).setApiInfo(TAG, "removeMyProfileImage", NcDomain.NcUser_RemoveMyProfileImage);
        NcCallback c = ApiLogHelper.wrap(cb, md);

        Validate validate = new Validate(c, md);
        validate.setLog("extraData=%s", extraData);
        if (!validate.isValid()) {
            return;
        }
        UserRequest.removeGameProfileImage(NcBackupAuth.toJson(extraData), NcMobileSdk.getAppIdInternal(), NcPreference.getSession(),
                new ApiResultListener(c, md)).execute(md);
    }
}
