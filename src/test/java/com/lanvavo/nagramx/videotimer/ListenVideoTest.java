/*
 * Tests the listen-to-video feature from the photo viewer's menu. Setup starts the shared host and
 * sets the viewer's parent activity, which lets the hooked setParentActivity add the listen item
 * as the menu popup's first child. It then opens two 60 000 ms videos of dialog 9. The tests open
 * the listen page as a bottom sheet and cover its play controls, seek, speed, end-of-item timer,
 * chat queue with thumbnails and paging, and the notification's skip buttons. Views are found by
 * exact text or content description.
 */
package com.lanvavo.nagramx.videotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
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
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MusicPlayerService;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.SeekBarView;
import org.telegram.ui.PhotoViewer;

@RunWith(RobolectricTestRunner.class)
public class ListenVideoTest {
    private VideoTimerModule module;
    private Activity activity;
    private MediaController controller;
    private PhotoViewer viewer;
    private MessageObject first;
    private MessageObject second;

    @Before
    public void openVideoInViewer() throws Exception {
        module = StandInHost.shared().start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = MediaController.getInstance();
        viewer = PhotoViewer.getInstance();
        viewer.setParentActivity(activity, null, null);
        first = new MessageObject(0, 9L, 11, "one.mp4", 60_000L, true);
        second = new MessageObject(0, 9L, 12, "two.mp4", 60_000L, true);
        viewer.openPhoto(new ArrayList<>(Arrays.asList(first, second)), 0, 9L, 0L, 0L, null);
        idle(Duration.ZERO);
    }

    @Test
    public void viewerMenuSwitchesThePlayingVideoToTheListenPage() {
        View item = viewer.menuItem.popupLayout.getChildAt(0);
        item.performClick();
        idle(Duration.ofMillis(100));

        View page = ((BottomSheet) ShadowDialog.getLatestDialog()).customView;
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertSame(first, controller.playingMessageObject);
        assertSame(first, module.listen.current());
        // Switching to listen hands the first video to the controller, makes it the agent's
        // current item and hides the viewer.
        assertFalse(viewer.isVisible());

        find(page, "Pause").performClick();
        idle(Duration.ofMillis(100));
        assertTrue(controller.isPaused);
        find(page, "Play").performClick();
        // Play is checked without idling, so the resume must happen within the click itself.
        assertFalse(controller.isPaused);
        find(page, "Next video").performClick();
        idle(Duration.ofMillis(100));
        assertSame(second, controller.playingMessageObject);
        find(page, "Previous video").performClick();
        idle(Duration.ofMillis(100));
        assertSame(first, controller.playingMessageObject);
    }

    @Test
    public void listenPageSeeksSetsSpeedAndStopsAfterTheCurrentVideo() {
        MessageObject third = new MessageObject(0, 9L, 13, "three.mp4", 60_000L, true);
        // Reopening at index 1 of three makes the second video the one that listen picks up.
        viewer.openPhoto(new ArrayList<>(Arrays.asList(first, second, third)), 1, 9L, 0L, 0L, null);
        viewer.menuItem.popupLayout.getChildAt(0).performClick();
        idle(Duration.ofMillis(100));
        BottomSheet sheet = (BottomSheet) ShadowDialog.getLatestDialog();
        View page = sheet.customView;

        SeekBarView seek = (SeekBarView) find(page, SeekBarView.class);
        // A drag to 0.5 of a 60 000 ms video expects 30 000 ms, within 200 ms.
        seek.delegate.onSeekBarDrag(true, 0.5f);
        idle(Duration.ofMillis(100));
        assertEquals(30_000L, controller.videoPlayer.getCurrentPosition(), 200L);

        // The speed button's own popup holds one labelled row per speed; the loop clicks the row
        // reading "2x".
        ActionBarMenuItem speed = (ActionBarMenuItem) find(page, "Playback speed");
        speed.performClick();
        ViewGroup options = speed.popupLayout;
        for (int i = 0; i < options.getChildCount(); i++) {
            if ("2x".contentEquals(((ActionBarMenuSubItem) options.getChildAt(i)).text)) {
                options.getChildAt(i).performClick();
            }
        }
        assertEquals(2f, controller.videoPlayer.getPlaybackSpeed(), 0f);

        find(page, "Sleep timer").performClick();
        idle(Duration.ofMillis(100));
        BottomSheet timer = (BottomSheet) ShadowDialog.getLatestDialog();
        // The timer opens a sheet of its own rather than reusing the listen page.
        assertNotSame(sheet, timer);
        find(timer.customView, "End of current item").performClick();
        // From 30 s in at 2x, the 30 s left take about 15 s, so 20 s covers the end. The checks
        // then require a pause, no second video in the controller and a position of at most 2 000
        // ms.
        idle(Duration.ofSeconds(20));
        assertTrue(controller.isPaused);
        assertNotSame(second, controller.playingMessageObject);
        assertTrue(controller.videoPlayer.getCurrentPosition() <= 2_000L);
    }

    @Test
    public void queueSheetListsTheChatsVideosAndPlaysTheChosenOne() {
        MessageObject older = new MessageObject(0, 9L, 10, "zero.mp4", 60_000L, true);
        MessageObject newer = new MessageObject(0, 9L, 13, "three.mp4", 60_000L, true);
        TLRPC.PhotoSize small = size(90, 51);
        TLRPC.PhotoSize large = size(320, 180);
        newer.getDocument().thumbs.addAll(Arrays.asList(small, large));
        // Chat 9 holds five messages; the last is built with false as its final argument, as the
        // audio tracks are, and the check at 413 expects it missing from the queue.
        MediaDataController.getInstance(0).chats.put(9L, new ArrayList<>(Arrays.asList(older, first, second,
                newer, new MessageObject(0, 9L, 14, "four.mp3", 60_000L, false))));
        viewer.menuItem.popupLayout.getChildAt(0).performClick();
        idle(Duration.ofSeconds(1));

        find(((BottomSheet) ShadowDialog.getLatestDialog()).customView, "Queue").performClick();
        idle(Duration.ofMillis(100));
        View queue = ((BottomSheet) ShadowDialog.getLatestDialog()).customView;
        // The queue lists the chat's older video as well as the two opened ones.
        for (String title : new String[]{"zero.mp4", "one.mp4", "two.mp4"}) assertNotNull(find(queue, title));
        assertNull(find(queue, "four.mp3", false));
        // The title's parent is the whole row, and clicking the row plays that video.
        View row = (View) find(queue, "three.mp4").getParent();
        BackupImageView thumbnail = (BackupImageView) find(row, BackupImageView.class);
        // Of the two thumbs (90x51 and 320x180), the row shows the larger as its image and the
        // smaller as the placeholder.
        assertSame(large, thumbnail.imageLocation.photoSize);
        assertSame(small, thumbnail.thumbLocation.photoSize);
        row.performClick();
        idle(Duration.ofMillis(100));
        assertSame(newer, controller.playingMessageObject);
        assertSame(newer, module.listen.current());
    }

    @Test
    public void queueSheetLoadsTheNextPageWhenScrolledToItsEnd() {
        ArrayList<MessageObject> chat = new ArrayList<>(Arrays.asList(first, second));
        // Ids 13 to 59 add 47 videos, 49 in all; the first page must stop before v59.
        for (int id = 13; id < 60; id++) chat.add(new MessageObject(0, 9L, id, "v" + id + ".mp4", 60_000L, true));
        MediaDataController.getInstance(0).chats.put(9L, chat);
        viewer.menuItem.popupLayout.getChildAt(0).performClick();
        idle(Duration.ofSeconds(1));
        find(((BottomSheet) ShadowDialog.getLatestDialog()).customView, "Queue").performClick();
        idle(Duration.ofMillis(100));
        View queue = ((BottomSheet) ShadowDialog.getLatestDialog()).customView;
        assertNull(find(queue, "v59.mp4", false));

        ScrollView scroll = (ScrollView) find(queue, ScrollView.class);
        // Scrolling by the content's full height reaches the list's end, which should load the
        // next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        idle(Duration.ofSeconds(1));
        assertNotNull(find(queue, "v59.mp4"));
    }

    @Test
    public void notificationSkipButtonsMoveThroughTheListenQueueAndFollowItsEnds() throws Exception {
        viewer.menuItem.popupLayout.getChildAt(0).performClick();
        idle(Duration.ofMillis(100));
        MusicPlayerService service = new MusicPlayerService(activity);

        // The session's tag is needed to publish the notification; the test runtime's binder
        // returns null for it.
        StandInHost.answerSessionTag(service.mediaSession.session.getController(), "TelegramMediaSession");
        service.createNotification(first, false);
        // Masking both skip bits shows that with the first of two items current, only skip-to-next
        // is offered.
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, service.mediaSession.published.getActions() & (PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS));
        // The hooked onSkipToNext goes through the listen queue instead of the controller's own
        // skip.
        service.mediaSession.callback.onSkipToNext();
        idle(Duration.ofMillis(100));
        assertSame(second, controller.playingMessageObject);
        assertSame(second, module.listen.current());
        // Republishing at the last item must drop skip-to-next and offer only skip-to-previous.
        service.updatePlaybackState(0L);
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, service.mediaSession.published.getActions() & (PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS));
        service.mediaSession.callback.onSkipToPrevious();
        idle(Duration.ofMillis(100));
        assertSame(first, controller.playingMessageObject);
    }

    private static TLRPC.PhotoSize size(int width, int height) {
        TLRPC.PhotoSize size = new TLRPC.PhotoSize();
        size.w = width;
        size.h = height;
        return size;
    }

    /**
     * Depth first: returns the root itself if it matches, otherwise the first match in child
     * order, or null.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(View root, String description) {
        return find(root, description, true);
    }

    /**
     * findViewsWithText matches any view whose text contains the string, ignoring case, so "Play"
     * would also catch "Playback speed". The filter keeps only visible views whose description or
     * text equals it exactly. With required false, no match gives null instead of an error.
     */
    private static View find(View root, String description, boolean required) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> view.getVisibility() != View.VISIBLE
                || !(description.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && description.contentEquals(((TextView) view).getText())));
        if (found.isEmpty() && required) throw new AssertionError("no view " + description);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
