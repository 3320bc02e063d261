package com.lanvavo.nagramx.videotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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
import org.telegram.ui.ActionBar.BottomSheet;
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
        module = new StandInHost().withCachedProfile().start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller = MediaController.getInstance();
        controller.cleanupPlayer(false, false, false, false);
        viewer = PhotoViewer.getInstance();
        viewer.setParentActivity(activity, null);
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
        assertFalse(viewer.isVisible());

        find(page, "Pause").performClick();
        idle(Duration.ofMillis(100));
        assertTrue(controller.isPaused);
        find(page, "Play").performClick();
        assertFalse(controller.isPaused);
        find(page, "Next video").performClick();
        idle(Duration.ofMillis(100));
        assertSame(second, controller.playingMessageObject);
        find(page, "Previous video").performClick();
        idle(Duration.ofMillis(100));
        assertSame(first, controller.playingMessageObject);
    }

    private static View find(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !description.contentEquals(view.getContentDescription())
                || view.getVisibility() != View.VISIBLE);
        if (found.isEmpty()) throw new AssertionError("no view " + description);
        return found.get(0);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
