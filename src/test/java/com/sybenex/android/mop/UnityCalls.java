package com.sybenex.android.mop;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sybenex.aion.legions.of.war.UnityPlayerActivity;
import com.sybenex.android.mop.unity.NcAuthUnity;
import com.unity3d.player.UnityPlayer;

import unityhost.ApiServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * What the tests need of Unity's side: the game running, and the messages the SDK sends to Unity.
 */
public final class UnityCalls {
    private UnityCalls() {
    }

    /** Starts the game's activity (it becomes UnityPlayer.currentActivity) and an initialized SDK. */
    public static UnityPlayerActivity startGame() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.sentMessages.clear();
        NcMobileSdk.initialize(activity, "app-1", "sig-1", "1.0");
        return activity;
    }

    /** The next message to Unity, {gameObject, method, message}, waiting up to 10 s while the main looper runs. */
    public static String[] nextMessage() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String[] message;
        while ((message = UnityPlayer.sentMessages.poll()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertNotNull("no message to Unity", message);
        return message;
    }

    /** Runs the main looper until condition holds, up to 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The JSON of the next message to Unity. */
    public static JSONObject nextResult() throws Exception {
        return new JSONObject(nextMessage()[2]);
    }

    /** Points the SDK at the platform API stand-in. */
    public static void useApiServer() throws Exception {
        String api = ApiServer.start();
        Map<String, String> address = new HashMap<>();
        address.put("api_url", api);
        address.put("login_web_url", api + "/login");
        NcMobileSdk.setAddress(address);
    }

    /**
     * Signs a new user in through NcAuthUnity.tokenLogin, against the API stand-in, in the started game;
     * returns the session the login answered.
     */
    public static JSONObject signIn() throws Exception {
        useApiServer();
        String token = ApiServer.signIn("u-" + UUID.randomUUID(), "app-1");
        NcAuthUnity.tokenLogin("Obj", "OnLogin", "0", "{\"Params\":{\"authnToken\":\"" + token + "\"}}");
        return nextResult().getJSONObject("data");
    }
}
