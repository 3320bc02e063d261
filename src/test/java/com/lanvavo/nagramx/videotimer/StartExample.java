/*
 * The module's start in the stand-in host, run under Robolectric as the Android host:
 *   mvn -B test -Dtest=StartExample -Dtracks=first.mp3,second.mp3 -Dminutes=5 -Dvideos=one.mp4,two.mp4
 * It does the host's part only: loads the module through the stand-in framework into a fresh
 * install of the stand-in host (the module resolves its profile from the host's dex), plays the
 * tracks, sets the sleep timer from the music player's options menu and lets playing time pass,
 * then opens the videos in the viewer, switches to listen mode and skips through them, printing
 * what each step returned.
 */
package com.lanvavo.nagramx.videotimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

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
import org.telegram.ui.PhotoViewer;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        String[] tracks = System.getProperty("tracks", "first.mp3,second.mp3").split(",");
        int minutes = Integer.parseInt(System.getProperty("minutes", "5"));

        VideoTimerModule module = StandInHost.shared().start();
        System.out.println("module loaded: profile=" + (module.host != null) + ", audio timer=" + (module.audio != null)
                + ", listen mode=" + (module.listen != null));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediaController controller = MediaController.getInstance();
        ArrayList<MessageObject> playlist = new ArrayList<>();
        // Each track outlasts the timer, so that the timer, not the track's end, pauses it.
        for (int i = 0; i < tracks.length; i++) {
            playlist.add(new MessageObject(0, 1L, i + 1, tracks[i].trim(), (minutes + 5) * 60_000L, false));
        }
        controller.setPlaylist(playlist, playlist.get(0));
        System.out.println("playing: " + controller.playingMessageObject.getDocument().file_name);
        controller.playMessage(playlist.get(playlist.size() - 1));
        System.out.println("playing: " + controller.playingMessageObject.getDocument().file_name);

        AudioPlayerAlert alert = new AudioPlayerAlert(activity, null);
        alert.show();
        ActionBarMenuSubItem row = (ActionBarMenuSubItem) alert.optionsButton.popupLayout.getChildAt(0);
        System.out.println("options menu row: " + row.text);
        row.performClick();
        ViewGroup sheet = (ViewGroup) ((BottomSheet) ShadowDialog.getLatestDialog()).customView;
        String wanted = minutes + " min";
        boolean offered = false;
        for (int i = 0; i < sheet.getChildCount(); i++) {
            TextView option = (TextView) sheet.getChildAt(i);
            if (wanted.contentEquals(option.getText())) {
                offered = true;
                option.performClick();
            }
        }
        if (!offered) System.out.println("the sheet offers no \"" + wanted + "\" choice");
        System.out.println("timer set: row shows " + row.subtext);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes).plusSeconds(1));
        alert.show();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after " + minutes + " min of playing: paused=" + controller.isPaused
                + ", row shows " + row.subtext);

        String[] names = System.getProperty("videos", "one.mp4,two.mp4").split(",");
        ArrayList<MessageObject> videos = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            videos.add(new MessageObject(0, 2L, i + 1, names[i].trim(), 60_000L, true));
        }
        PhotoViewer viewer = PhotoViewer.getInstance();
        viewer.setParentActivity(activity, null, null);
        viewer.openPhoto(videos, 0, 2L, 0L, 0L, null);
        System.out.println("viewer open: " + viewer.isVisible() + ", menu item: "
                + ((ActionBarMenuSubItem) viewer.menuItem.popupLayout.getChildAt(0)).text);
        viewer.menuItem.popupLayout.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("listen mode: viewer open=" + viewer.isVisible() + ", playing "
                + controller.playingMessageObject.getDocument().file_name + ", paused=" + controller.isPaused);
        ArrayList<View> next = new ArrayList<>();
        ((BottomSheet) ShadowDialog.getLatestDialog()).customView.findViewsWithText(next, "Next video",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (int i = 1; i < videos.size(); i++) {
            next.get(0).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            System.out.println("next video: playing " + controller.playingMessageObject.getDocument().file_name);
        }
    }
}
