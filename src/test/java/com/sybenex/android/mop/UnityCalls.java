package com.sybenex.android.mop;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sybenex.aion.legions.of.war.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import unityhost.ApiServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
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

    /**
     * Points the SDK at the platform API stand-in and signs a user in as the server would: a session it
     * issued, kept by the SDK (null: no one signed in).
     */
    @SuppressWarnings("unchecked")
    public static void signIn(String session) throws Exception {
        NcMobileSdk.setAddress(Collections.singletonMap("api_url", ApiServer.start()));
        if (session != null) {
            Field sessions = ApiServer.class.getDeclaredField("sessions");
            sessions.setAccessible(true);
            ((Set<String>) sessions.get(null)).add(session);
        }
        NcPreference.setSession(session);
    }
}
