/*
 * Reads the signed-in user's ids from the current session and sends the user's account and game
 * profile image requests through ServiceCall. Each request carries the session stored in
 * NcPreference, and profile image requests also carry the app id. Setting an image registers a
 * given image key directly. Uploading one first asks the server for an upload token, writes the
 * decoded image to a cache file, and checks and sends it with ImageFileUploadHelper. It then
 * registers the returned key as an uploaded image through the same registerProfileImage path. The
 * cache file is deleted once the check fails or the upload answers.
 */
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
        // Validate with no validators only decides whether the session is read; when it refuses,
        // null is returned instead of the id.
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
        // optString with a null fallback gives null when the session lacks the key, just as when
        // there is no session.
        return session == null ? null : session.optString(key, null);
    }

    public static void getAssociatedAccountInfo(NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getAssociatedAccountInfo", NcDomain.NcUser_GetAssociatedAccountInfo, cb, metaData);
        call.send(UserRequest.getAssociatedAccountInfo(NcPreference.getSession(), call));
    }

    public static void getAssociatedAuthProviders(String authProviderCode, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getAssociatedAuthProviders", NcDomain.NcUser_GetAssociatedAuthProviders, cb, metaData)
                .check(new NotEmptyValidator("authProviderCode", authProviderCode));
        call.send(UserRequest.getAssociatedAuthProviders(authProviderCode, NcPreference.getSession(), call));
    }

    /**
     * Answers {accounts: [...]}, the server's array.
     */
    public static void getAccountsByGameCode(String gameCode, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getAccountsByGameCode", NcDomain.NcUser_GetAccountsByGameCode, cb, metaData) {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject accounts = new NcJSONObject();
                // This override replaces the default answer: the array the response data holds
                // under NcJSONObject.KEY_ARRAY is wrapped as {accounts: [...]}, e.g. two accounts
                // give {accounts: [a, b]}.
                accounts.put("accounts", response.getData().opt(NcJSONObject.KEY_ARRAY));
                mCallback.onCompleted(NcResultBuilder.buildSuccess(accounts));
            }
        }.check(new NotEmptyValidator("gameCode", gameCode));
        call.send(UserRequest.getAccountsByGameCode(gameCode, NcPreference.getSession(), call));
    }

    public static void setMyProfileImage(String imageType, String imageKey, Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "setMyProfileImage", NcDomain.NcUser_SetMyProfileImage, cb, metaData)
                .check(new NotEmptyValidator("imageType", imageType)).check(new NotEmptyValidator("imageKey", imageKey)).log("extraData=%s", extraData);
        // The register request is built and sent only when the checks pass.
        if (call.isValid()) {
            registerProfileImage(imageType, imageKey, extraData, call);
        }
    }

    /**
     * Registers the image as the game profile image of the user's game account in this app.
     */
    private static void registerProfileImage(String imageType, String imageKey, Map<String, Object> extraData, ApiResultListener listener) {
        // extraData becomes the request body, and image_type and image_key are put into it after
        // its own entries.
        NcJSONObject params = Utils.mapToJson(extraData);
        params.put("image_type", imageType);
        params.put("image_key", imageKey);
        // The request runs with the listener's own metadata, so setMyProfileImage and the upload
        // path each answer their caller's callback through the listener they pass.
        UserRequest.registerGameProfileImage(params, NcMobileSdk.getAppIdInternal(), NcPreference.getSession(), listener).execute(listener.mMetaData);
    }

    public static void getProfileImage(String gameAccountId, Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "getProfileImage", NcDomain.NcUser_GetProfileImage, cb, metaData)
                .check(new NotEmptyValidator("gameAccountId", gameAccountId)).log("extraData=%s", extraData);
        // extraData goes as the body, and the app id and the given game account id pick the image.
        call.send(UserRequest.getGameProfileImage(Utils.mapToJson(extraData), NcMobileSdk.getAppIdInternal(), gameAccountId, NcPreference.getSession(), call));
    }

    /**
     * Uploads image (Base64, as NcUtil.getDeviceResource gives it) and makes it the user's game profile
     * image: the server's upload token names where to send it, its size limit and extensions, which
     * ImageFileUploadHelper checks before it sends.
     */
    public static void uploadMyProfileImage(final String image, final Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "uploadMyProfileImage", NcDomain.NcUser_UploadMyProfileImage, cb, metaData) {
            @Override
            public void onResponse(HttpResponse response) {
                try {
                    // This runs only once the token request has answered: response.getData() is
                    // the token. A new ApiResultListener over the same callback and metadata
                    // carries the final register answer.
                    upload(Base64.decode(image, Base64.DEFAULT), response.getData(), extraData, new ApiResultListener(mCallback, mMetaData));
                } catch (IllegalArgumentException e) {
                    // Base64.decode throws IllegalArgumentException on text that is not Base64,
                    // which becomes INVALID_PARAMETER before any file is written.
                    mCallback.onCompleted(NcResultBuilder.buildError(mMetaData.getApiDomain(), NcError.Error.INVALID_PARAMETER, "image is not Base64"));
                } catch (Exception e) {
                    // Any other failure, such as the cache file not being writable, answers
                    // UNKNOWN with the exception's text.
                    mCallback.onCompleted(NcResultBuilder.buildError(mMetaData.getApiDomain(), NcError.Error.UNKNOWN, e.toString()));
                }
            }
        }.check(new NotEmptyValidator("image", image)).log("extraData=%s", extraData);
        call.send(UserRequest.getProfileImageToken(NcPreference.getSession(), call));
    }

    private static void upload(byte[] bytes, JSONObject token, final Map<String, Object> extraData, final ApiResultListener listener)
            throws Exception {
        final NcCallback c = listener.mCallback;
        final MetaData md = listener.mMetaData;
        // The file is named by the image's format, as the server's extensions name formats.
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        // Example: bytes recognized as image/png give ncmop_profile_image.png, and unrecognized
        // bytes give a name with no extension; the same base name serves every upload.
        final File file = new File(NcMobileSdk.getApplicationContext().getCacheDir(),
                "ncmop_profile_image" + (type != null && type.startsWith("image/") ? "." + type.substring(6) : ""));
        // try-with-resources closes the stream, so the whole image is on disk before the helper
        // checks and sends it.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // optString gives an empty string for any token field that is missing, and the helper gets
        // all three values as text.
        ImageFileUploadHelper helper = new ImageFileUploadHelper(file, token.optString("file_size"), token.optString("file_extensions"),
                token.optString("upload_url"));
        short check = helper.checkBeforeImageFileUpload();
        // A refusal deletes the file and answers with the helper's code, the file name, the byte
        // count, the allowed extensions and the size limit, e.g. "image refused (n):
        // ncmop_profile_image.png of 5000 bytes; allowed: ...".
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
                    // The upload answer's image_key is registered with image type upload;
                    // getString throws when the key is absent, as does a body that is not JSON,
                    // and both answer INVALID_RESPONSE_DATA.
                    registerProfileImage(IMAGE_TYPE_UPLOAD, new JSONObject(body).getString("image_key"), extraData, listener);
                } catch (JSONException e) {
                    c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA, e.toString()));
                }
            }

            @Override
            public void onFailure(int statusCode, String body, Exception e) {
                file.delete();
                try {
                    // A body that parses as JSON is taken as the server's error and turned into
                    // the answer through buildNpError; a null body is passed as the text null.
                    c.onCompleted(NcResultBuilder.buildError(NcJSONObject.buildNpError(md.getApiDomain(), new NcJSONObject(String.valueOf(body)))));
                } catch (JSONException x) {
                    // No error of the server's: the upload did not reach it.
                    c.onCompleted(NcResultBuilder.buildError(md.getApiDomain(), NcError.Error.UNAVAILABLE_SERVER, e != null ? e.toString() : "HTTP " + statusCode));
                }
            }
        });
    }

    public static void removeMyProfileImage(Map<String, Object> extraData, NcCallback cb, MetaData metaData) {
        ServiceCall call = new ServiceCall(TAG, "removeMyProfileImage", NcDomain.NcUser_RemoveMyProfileImage, cb, metaData).log("extraData=%s", extraData);
        // Removal sends extraData as the body with the app id; no checks are chained, so the
        // request goes straight out.
        call.send(UserRequest.removeGameProfileImage(Utils.mapToJson(extraData), NcMobileSdk.getAppIdInternal(), NcPreference.getSession(), call));
    }
}
