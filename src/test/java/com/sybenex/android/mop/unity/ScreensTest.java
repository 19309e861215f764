/*
 * Drives the SDK's Unity-facing entry points under Robolectric and checks the exact strings each
 * one sends back through UnityPlayer. A test calls a static entry such as openWebView,
 * checkRuntimePermissions, showAgreement or getDeviceResource. It then uses open() to build the
 * NcActivity that the game activity asked the system to start, plays the user's part (taps,
 * permission results, camera or gallery results) and reads the answer with next(). initialize()
 * rebuilds the host activity, initializes the SDK and empties UnityPlayer.sentMessages before
 * every test, so each test polls only its own answers, in the order they were sent.
 */
package com.sybenex.android.mop.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.sybenex.aion.legions.of.war.R;
import com.sybenex.aion.legions.of.war.UnityPlayerActivity;
import com.sybenex.android.mop.NcActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import unityhost.UnityHost;

// The SDK's screens through NcMobileSdkUnity and NcUtilUnity, each answer as Unity receives it.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * JSON fragment with both terms_url and privacy_url, spliced into the showAgreement params by
     * agreement(); the invalid-parameter test writes its own fragment without terms_url.
     */
    private static final String URLS = "\"urls\":{\"terms_url\":\"https://example.com/terms\",\"privacy_url\":\"https://example.com/privacy\"}";

    /**
     * Host activity, rebuilt before each test; the SDK's screens are started from it, so open()
     * and the permission checks read their started-for-result intents from its shadow.
     */
    private Activity game;

    @Before
    public void initialize() {
        // setup() runs create, start and resume, so the activity stands in the foreground as a
        // running game would.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // params() wraps the fields in the {"Params":{...}} envelope that every entry point below
        // is given.
        NcMobileSdkUnity.initialize(params("\"targetAppId\":\"app-1\",\"appSignature\":\"sig\",\"appVersion\":\"1.0\""));
        // Drops anything sent during initialization, so the first next() in a test returns that
        // test's own answer.
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void openWebViewShowsTheUrlAndAnswersWhenClosed() {
        NcMobileSdkUnity.openWebView("Obj", "OnResult", "1", params("\"url\":\"https://example.com/notice\",\"authRequired\":false"));
        // open() builds the screen from the intent that openWebView asked the game activity to
        // start.
        ActivityController<NcActivity> screen = open();
        assertEquals("https://example.com/notice", shadowOf((WebView) screen.get().findViewById(R.id.ncmop_webview)).getLastLoadedUrl());
        // Nothing reaches Unity while the page is still showing.
        assertNull(next());

        // The close button finishes the screen; the test then walks it through pause, stop and
        // destroy, as the system would, before reading the answer.
        screen.get().findViewById(R.id.btn_webview_close).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        // Success is an empty data object with a null error, and _callbackId echoes the id given
        // to openWebView.
        assertEquals("OnResult {\"data\":{},\"error\":null,\"_callbackId\":\"1\"}", next());
    }

    @Test
    public void aWebViewEventValueWithQuotesReachesUnityAsValidJson() throws Exception {
        // params("") yields {"Params":{}}, a listener registered with no options.
        NcMobileSdkUnity.setOnWebViewEventListener("Obj", "OnWebViewEvent", params(""));
        NcMobileSdkUnity.openWebView("Obj", "OnResult", "1", params("\"url\":\"https://example.com/notice\",\"authRequired\":false"));
        WebView web = open().get().findViewById(R.id.ncmop_webview);

        // The value is URI-encoded JSON holding quotes and a backslash; shouldOverrideUrlLoading
        // is called directly, as the WebView would call it when the page navigates to the custom
        // scheme.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ncmop://custom_value?values=" + Uri.encode("{\"gift\":\"a\\b\"}"));
        // The payload after the method name must parse as JSON, and its values string must equal,
        // character for character, what the page put in the link.
        assertEquals("{\"gift\":\"a\\b\"}", new JSONObject(next().substring("OnWebViewEvent ".length())).getString("values"));
    }

    @Test
    public void setOnWebViewEventListenerHearsTheCustomLinksOfThePage() {
        NcMobileSdkUnity.setOnWebViewEventListener("Obj", "OnWebViewEvent", params(""));
        NcMobileSdkUnity.openWebView("Obj", "OnResult", "1", params("\"url\":\"https://example.com/notice\",\"authRequired\":false"));
        WebView web = open().get().findViewById(R.id.ncmop_webview);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ncmop://custom_value?values=hello"));
        // Compared as an exact string, so the spacing of the event JSON is fixed too.
        assertEquals("OnWebViewEvent {\"event\":\"custom_value\", \"values\":\"hello\"}", next());
    }

    @Test
    public void checkRuntimePermissionsAnswersOnceWhenGranted() {
        // Granted, so the rationale flag plays no part.
        checkCamera(true, false);

        assertEquals("OnResult {\"data\":{\"is_granted_all\":true,\"details\":[{\"permission\":\"android.permission.CAMERA\","
                + "\"is_granted\":true,\"is_checked_never_ask_again\":false}]},\"error\":null,\"_callbackId\":\"1\"}", next());
        // A second poll finds nothing, so a grant is answered exactly once.
        assertNull(next());
    }

    @Test
    public void checkRuntimePermissionsAnswersDenied() {
        // Denied while the rationale flag is true, so the user can still be asked again and
        // never-ask-again stays false.
        checkCamera(false, true);

        assertEquals("OnResult {\"data\":{\"is_granted_all\":false,\"details\":[{\"permission\":\"android.permission.CAMERA\","
                + "\"is_granted\":false,\"is_checked_never_ask_again\":false}]},\"error\":null,\"_callbackId\":\"1\"}", next());
    }

    @Test
    public void checkRuntimePermissionsTellsADenialWithNeverAskAgain() {
        // Denied with the rationale flag false is read as never-ask-again; this flag alone
        // separates this case from the previous test's.
        checkCamera(false, false);

        assertTrue(next().contains("\"is_granted\":false,\"is_checked_never_ask_again\":true"));
    }

    @Test
    public void checkRuntimePermissionsAnswersAtOnceWhenAlreadyGranted() {
        // Granted before the call, so no permission screen should be needed.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NcMobileSdkUnity.checkRuntimePermissions("Obj", "OnResult", "1", params("\"permissions\":[\"android.permission.CAMERA\"]"));

        assertTrue(next().contains("\"is_granted_all\":true"));
        // No screen was started: the answer came straight from the call.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void showAgreementAnswersSuccessOnAgree() {
        tap(agreement("1"), R.id.btn_agreement_agree);

        assertEquals("OnResult {\"data\":{},\"error\":null,\"_callbackId\":\"1\"}", next());
    }

    @Test
    public void showAgreementAnswersUserCanceledOnCancel() {
        tap(agreement("1"), R.id.btn_agreement_cancel);

        // Cancel answers null data and an error object carrying domain, error code and a readable
        // message.
        assertEquals("OnResult {\"data\":null,\"error\":{\"domain\":3230,\"error\":9004,"
                + "\"message\":\"(domain : 3230, error : USER_CANCELED)\"},\"_callbackId\":\"1\"}", next());
    }

    @Test
    public void showAgreementWithoutTermsUrlIsInvalidParameter() {
        // terms_url is missing, so the call answers at once with error 9001 and no dialog is
        // tapped.
        NcMobileSdkUnity.showAgreement("Obj", "OnResult", "1", params("\"displayType\":1,\"urls\":{\"privacy_url\":\"https://example.com/privacy\"}"));

        assertTrue(next().contains("\"error\":9001"));
    }

    @Test
    public void agreementDismissedWithoutAChoiceAnswersNothingAndTheNextCallShowsItAgain() {
        Dialog first = agreement("1");
        // Dismissed without tapping either button; idling the main looper runs the dismiss
        // handling before the check.
        first.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next());

        Dialog second = agreement("2");
        // The second call builds a new dialog rather than reusing the dismissed one.
        assertNotSame(first, second);
        tap(second, R.id.btn_agreement_agree);
        // The answer carries the second call's id, so the first, unanswered call left nothing
        // behind.
        assertEquals("OnResult {\"data\":{},\"error\":null,\"_callbackId\":\"2\"}", next());
    }

    @Test
    public void getDeviceResourceAnswersThePictureTakenWithTheCamera() throws Exception {
        // Camera permission is granted first, so the request goes straight to the picture screen.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NcUtilUnity.getDeviceResource("Obj", "OnResult", "1", params("\"type\":1000,\"options\":{}"));
        ActivityController<NcActivity> screen = open();
        // The camera intent names, in EXTRA_OUTPUT, the Uri where the picture must be written; the
        // test writes a 40x30 PNG there, as a camera app would.
        Intent camera = shadowOf(game).getNextStartedActivityForResult().intent;
        try (OutputStream out = game.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with no data intent, since the picture already sits at the output Uri.
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);

        // With no image_size option the picture comes back at its own size, 40x30.
        assertEquals("40x30", size(next()));
    }

    @Test
    public void getDeviceResourceAnswersThePicturePickedInTheGalleryScaledToImageSize() throws Exception {
        File file = File.createTempFile("picture", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A provider for the "media" authority serves the temp file, so the picked content Uri
        // below resolves to it.
        ShadowContentResolver.registerProviderInternal("media", new UnityHost.Gallery(file));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Gallery request with image_size 100 for a 400x300 picture.
        NcUtilUnity.getDeviceResource("Obj", "OnResult", "1", params("\"type\":1001,\"options\":{\"image_size\":100}"));
        ActivityController<NcActivity> screen = open();
        Intent gallery = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));

        // Answered at 200x150: both sides halved, keeping the 4:3 ratio of the 400x300 source.
        assertEquals("200x150", size(next()));
    }

    @Test
    public void getDeviceResourceAnswersUserCanceledWhenTheGalleryIsCancelled() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        NcUtilUnity.getDeviceResource("Obj", "OnResult", "1", params("\"type\":1001,\"options\":{}"));
        ActivityController<NcActivity> screen = open();
        // The gallery returns RESULT_CANCELED; the screen must finish by itself.
        shadowOf(screen.get()).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        // The cancel answer here has an error object with no message field.
        assertEquals("OnResult {\"data\":null,\"error\":{\"domain\":4705,\"error\":9004},\"_callbackId\":\"1\"}", next());
    }

    /** Asks for the camera permission and answers as the user would, then closes the screen. */
    private void checkCamera(boolean grant, boolean rationale) {
        // Same request as the other permission tests, so each answer carries callback id "1".
        NcMobileSdkUnity.checkRuntimePermissions("Obj", "OnResult", "1", params("\"permissions\":[\"android.permission.CAMERA\"]"));
        ActivityController<NcActivity> screen = open();
        // The permission request the screen made, with its request code and permission names.
        PermissionsRequest request = shadowOf(screen.get()).getLastRequestedPermission();
        if (grant) {
            // Granting on the application keeps the permission state consistent with the result
            // array passed below.
            shadowOf(game.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // This flag is what separates a plain denial from never-ask-again in the answer.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale);
        // Delivers the user's choice straight to the screen, as the system would after the
        // permission dialog.
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Closes the screen the way the system would once it finishes.
        screen.pause().stop().destroy();
    }

    /** Taps the button and lets the dialog's listeners run. */
    private static void tap(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // The click handler's work may be posted to the main looper; idling runs it before the
        // answer is polled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog agreement(String callbackId) {
        NcMobileSdkUnity.showAgreement("Obj", "OnResult", callbackId, params("\"displayType\":1," + URLS));
        // The dialog the call just showed, so tests can tap its buttons or dismiss it.
        return ShadowDialog.getLatestDialog();
    }

    /** The screen the code started last, started as the system would. */
    private ActivityController<NcActivity> open() {
        // Takes the next pending started-for-result intent from the game's shadow, so each call
        // uses up one start; with nothing pending, the .intent access fails. setup() brings the
        // screen up to resumed.
        return Robolectric.buildActivity(NcActivity.class, shadowOf(game).getNextStartedActivityForResult().intent).setup();
    }

    private static String params(String inner) {
        // Example: params("\"a\":1") gives {"Params":{"a":1}}.
        return "{\"Params\":{" + inner + "}}";
    }

    private static String next() {
        // poll() removes the oldest message and returns null when none is left; that null is what
        // the tests use to check nothing more was sent.
        String[] message = UnityPlayer.sentMessages.poll();
        // Index 0, the target object, is dropped; the result is "method payload", e.g. "OnResult
        // {...}".
        return message == null ? null : message[1] + " " + message[2];
    }

    /** The size of the picture in an answer. */
    private static String size(String message) throws Exception {
        // Cuts at the first space, keeping the JSON payload with a leading space that the parser
        // skips; data.resource holds the picture as Base64.
        String resource = new JSONObject(message.substring(message.indexOf(' '))).getJSONObject("data").getString("resource");
        byte[] bytes = Base64.decode(resource, Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Example: a 40x30 picture gives "40x30".
        return picture.getWidth() + "x" + picture.getHeight();
    }

    @Test
    public void getDeviceResourceAnswersAnErrorForAPickedFileThatIsNoPicture() throws Exception {
        // An empty temp file served as the picked entry, so it cannot be decoded as a picture.
        File file = File.createTempFile("notes", ".png");
        ShadowContentResolver.registerProviderInternal("media", new UnityHost.Gallery(file));
        assertEquals(ERROR, pick(Uri.parse("content://media/external/images/media/1")));
    }

    @Test
    public void getDeviceResourceAnswersAnErrorWhenThePickedEntryHasNoPath() {
        // No provider is registered for this authority, so the picked entry cannot be resolved to
        // a file.
        assertEquals(ERROR, pick(Uri.parse("content://com.example.documents/document/1")));
    }

    @Test
    public void getDeviceResourceAnswersAnErrorWhenNoFileCanBeMadeForTheCamera() throws Exception {
        // Replacing the pictures directory with a plain file of the same name means no picture
        // file can be created inside it.
        File pictures = game.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(pictures.delete() && pictures.createNewFile());
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NcUtilUnity.getDeviceResource("Obj", "OnResult", "1", params("\"type\":1000,\"options\":{}"));
        ActivityController<NcActivity> screen = open();

        // The screen finishes on its own before any camera is started.
        assertTrue(screen.get().isFinishing());
        // Same error answer as a failed pick, but with the message "image file error".
        assertEquals(ERROR.replace("image error", "image file error"), next());
    }

    /**
     * Error answer shared by the picture-failure tests; the camera-file test swaps its message
     * text.
     */
    private static final String ERROR = "OnResult {\"data\":null,\"error\":{\"domain\":4705,\"error\":9000,\"message\":\"image error\"},\"_callbackId\":\"1\"}";

    /** Answers the gallery with that entry picked. */
    private String pick(Uri picked) {
        // Permission granted first so the request goes straight to the gallery.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        NcUtilUnity.getDeviceResource("Obj", "OnResult", "1", params("\"type\":1001,\"options\":{}"));
        ActivityController<NcActivity> screen = open();
        // RESULT_OK with the given Uri as the picked entry, then the single answer is returned.
        shadowOf(screen.get()).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        return next();
    }
}
