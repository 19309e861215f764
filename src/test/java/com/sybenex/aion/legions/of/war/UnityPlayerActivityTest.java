/*
 * Starts UnityPlayerActivity under Robolectric and checks what setup leaves behind: a UnityPlayer
 * as the first child of the content view, UnityPlayer.currentActivity set to that activity, and an
 * alert titled "File Structure Error" with an "OK" negative button, showing.
 */
package com.sybenex.aion.legions.of.war;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    @Test
    public void startsThePlayerUnderTheAntiCheatFailureDialog() {
        // setup() takes the activity through create, start and resume, so the dialog has to be
        // showing by the time it returns; getLatestAlertDialog reads the last alert Robolectric
        // recorded.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("File Structure Error", shadowOf(dialog).getTitle().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
