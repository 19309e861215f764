// Stand-in for the Unity engine's Android player view (Unity's own classes.jar is not served).
// It draws nothing of a game: it is a plain FrameLayout that the activity hosts, and it hands every
// UnitySendMessage to the Unity host runner through the sentMessages queue.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    /** Messages for Unity, as {gameObject, method, message}; the host runner takes them from here. */
    public static final Queue<String[]> sentMessages = new ConcurrentLinkedQueue<>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[] {gameObject, method, message});
    }

    public void pause() {
        setKeepScreenOn(false);
    }

    public void resume() {
        setKeepScreenOn(true);
    }

    public void start() {
        setVisibility(VISIBLE);
    }

    public void stop() {
        setVisibility(INVISIBLE);
    }

    public void destroy() {
        removeAllViews();
    }

    public void lowMemory() {
        destroyDrawingCache();
    }

    public void configurationChanged(Configuration newConfig) {
        dispatchConfigurationChanged(newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        dispatchWindowFocusChanged(hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        if (event instanceof KeyEvent) {
            return dispatchKeyEvent((KeyEvent) event);
        }
        return event instanceof MotionEvent && dispatchTouchEvent((MotionEvent) event);
    }
}
