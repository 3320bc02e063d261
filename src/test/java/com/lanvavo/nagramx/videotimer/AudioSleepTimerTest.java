/*
 * Tests the audio sleep timer through the audio player alert's options popup. Each test starts the
 * shared host and queues two 600 000 ms tracks, with the first playing. It opens the alert, clicks
 * the timer row and picks an option from the sheet shown last. It then advances the main looper's
 * clock to check the row's countdown text and when playback pauses.
 */
package com.lanvavo.nagramx.videotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.Components.AudioPlayerAlert;

@RunWith(RobolectricTestRunner.class)
public class AudioSleepTimerTest {
    private Activity activity;
    private MediaController controller;
    private MessageObject first;

    @Before
    public void startHostAndPlay() throws Exception {
        StandInHost.shared().start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = MediaController.getInstance();
        first = new MessageObject(0, 7L, 1, "first.mp3", 600_000L, false);
        MessageObject second = new MessageObject(0, 7L, 2, "second.mp3", 600_000L, false);
        controller.setPlaylist(new ArrayList<>(Arrays.asList(first, second)), first);
        // Runs the tasks that setting the playlist posted, before any alert opens.
        idle(Duration.ZERO);
    }

    @Test
    public void optionsRowSetsTheTimerShowsTheRemainingTimeAndCancels() {
        AudioPlayerAlert alert = new AudioPlayerAlert(activity, null);
        ActionBarMenuSubItem row = openTimerRow(alert);
        assertEquals("Sleep timer", row.text.toString());
        assertNull(row.subtext);

        row.performClick();
        choose("5 min");
        assertEquals("5:00", row.subtext.toString());
        idle(Duration.ofSeconds(60));
        // Reopening the alert must return the same row, and the popup must still hold one child,
        // so the row is not added again on each show.
        assertEquals(row, openTimerRow(alert));
        assertEquals(1, alert.optionsButton.popupLayout.getChildCount());
        // After 60 s of looper time the text depends on whether the tick at the boundary has run,
        // so either "4:00" or "3:59" passes.
        assertTrue(row.subtext.toString().matches("4:00|3:59"));

        row.performClick();
        choose("Turn off timer");
        assertNull(row.subtext);
        // Ten minutes is well past the five chosen, so a timer left running after "Turn off timer"
        // would have paused playback.
        idle(Duration.ofMinutes(10));
        assertFalse(controller.isPaused);
    }

    @Test
    public void expiryPausesTheArmedTrackCountingOnlyPlayingTime() {
        ActionBarMenuSubItem row = openTimerRow(new AudioPlayerAlert(activity, null));
        row.performClick();
        choose("5 min");

        // Trace: 2 min playing, then 30 min paused (not counted), then 2 min more, for 4 min of
        // play. Adding 1 min 5 s passes the 5 min mark, so only the final check sees a pause.
        idle(Duration.ofMinutes(2));
        controller.pauseMessage(first, false);
        idle(Duration.ofMinutes(30));
        controller.resumeAudio(first);
        idle(Duration.ofMinutes(2));
        assertFalse(controller.isPaused);

        idle(Duration.ofMinutes(1).plusSeconds(5));
        assertTrue(controller.isPaused);
        // Expiry pauses the armed track in place rather than moving on to the second one.
        assertEquals(first, controller.playingMessageObject);
        assertNull(row.subtext);
    }

    private static ActionBarMenuSubItem openTimerRow(AudioPlayerAlert alert) {
        alert.show();
        idle(Duration.ZERO);
        return (ActionBarMenuSubItem) alert.optionsButton.popupLayout.getChildAt(0);
    }

    private void choose(String label) {
        // The options sheet is the latest dialog, and its custom view holds one TextView per
        // option; any other child type fails the cast.
        ViewGroup body = (ViewGroup) ((BottomSheet) ShadowDialog.getLatestDialog()).customView;
        for (int i = 0; i < body.getChildCount(); i++) {
            TextView option = (TextView) body.getChildAt(i);
            if (label.contentEquals(option.getText())) {
                option.performClick();
                idle(Duration.ZERO);
                return;
            }
        }
        // A label that no option shows fails the test instead of being skipped silently.
        throw new AssertionError("no option " + label);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
