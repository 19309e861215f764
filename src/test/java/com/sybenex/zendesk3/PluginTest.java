/*
 * Robolectric tests that call the Plugin singleton as the game would, with a freshly built
 * UnityPlayerActivity, and check the screens those calls start. Before each test, initialize is
 * called with the same URL and ids. The helper open takes the next recorded start, checks which
 * screen it targets and builds that screen from its intent. The helper texts returns that screen's
 * text lines in order, which is what most tests compare against.
 */
package com.sybenex.zendesk3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybenex.aion.legions.of.war.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zendesk.core.Zendesk;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.request.RequestActivity;

// The SDK's state lasts for the whole run, as in the game: the test before setIdentity sorts first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PluginTest {
    private static final String URL = "https://help.example.com";

    private Activity game;

    @Before
    public void initialize() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // This runs before every test with the same values, so URL is the value that
        // initializeNeedsTheCurrentActivity expects to survive.
        Plugin.Instance().initialize(URL, "app-1", "client-1");
    }

    @Test
    public void helpCenterClosesBeforeSetIdentity() {
        Plugin.Instance().showHelpCenter();

        // No identity has been set yet in this run, so the help center is expected to close itself
        // as soon as it is built.
        assertTrue(open(HelpCenterActivity.class).isFinishing());
    }

    @Test
    public void initializeNeedsTheCurrentActivity() {
        // UnityPlayer.currentActivity is a static field, and clearing it makes the next initialize
        // run without a current activity.
        UnityPlayer.currentActivity = null;
        Plugin.Instance().initialize("https://other.example.com", "app-2", "client-2");

        // The URL from initialize() is expected to stay, so the call without an activity should
        // change nothing.
        assertEquals(URL, Zendesk.INSTANCE.getUrl());
    }

    @Test
    public void setCustomFieldsGoToTheRequestFromContactUs() {
        Plugin.Instance().setCustomFields("Ann", "1001", "device-7", "guest", "15", "1.2.3");
        Plugin.Instance().setIdentity("ann@example.com", "Ann");
        Plugin.Instance().showHelpCenter();
        // The third child is the "Contact us" line, as setIdentityShowsTheHelpCenterToThatUser
        // shows, and clicking it is expected to start RequestActivity.
        content(open(HelpCenterActivity.class)).getChildAt(2).performClick();

        // Each setCustomFields argument is expected as one line, in argument order, prefixed by
        // its own numeric field id.
        assertEquals(Arrays.asList("73918508: Ann", "73861488: 1001", "73400047: device-7", "73423287: guest",
                "73425967: 15", "73894548: 1.2.3"), texts(open(RequestActivity.class)));
    }

    @Test
    public void setIdentityShowsTheHelpCenterToThatUser() {
        Plugin.Instance().setIdentity("ann@example.com", "Ann");
        Plugin.Instance().showHelpCenter();

        assertEquals(Arrays.asList(URL, "Ann <ann@example.com>", "Contact us"),
                texts(open(HelpCenterActivity.class)));
    }

    /** The screen the code started last, started as the system would. */
    private Activity open(Class<? extends Activity> screen) {
        // The intent is taken off Robolectric's queue of started activities, so each call moves on
        // to the next start.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < content(activity).getChildCount(); i++) {
            texts.add(((TextView) content(activity).getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
