/*
 * Stand-in host (the chat client cannot be had here): the in-app viewer that plays one video of a
 * list with its own player and has a menu button and a speed button. Members the module hooks run
 * through the stand-in framework; updatePlayerState keeps its body in itself
 * (StandInFramework.callOwnBody), so that the profile resolver finds in the built dex what it calls
 * and reads.
 */
package org.telegram.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import io.github.libxposed.api.StandInFramework;

import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.VideoPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class PhotoViewer {
    private static PhotoViewer instance;

    public interface PhotoViewerProvider {
    }

    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
    }

    /** The round play button over the video; each index is one of its layers, shown by its alpha. */
    public static class PhotoProgressView {
        public final float[] alphas = {1f, 1f, 1f};

        public void setIndexedAlpha(int index, float alpha, boolean animated) {
            alphas[index] = alpha;
        }
    }

    /**
     * The viewer's listener on its own player: it shows the player's states and, when a video
     * ends, moves on to the next item of the list that was open when the player started.
     */
    public class ViewerPlayerDelegate implements VideoPlayer.VideoPlayerDelegate {
        private final ArrayList<MessageObject> items;

        ViewerPlayerDelegate(ArrayList<MessageObject> items) {
            this.items = items;
        }

        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            updatePlayerState(playbackState, playWhenReady);
            int next = items.indexOf(currentMessageObject) + 1;
            if (playbackState == 4 && next > 0 && next < items.size()) {
                releasePlayer(true);
                currentMessageObject = items.get(next);
                preparePlayer();
            }
        }
    }

    public ActionBarMenuItem menuItem;
    /** The playback speed button. */
    public ActionBarMenuItem videoItem;
    public MessageObject currentMessageObject;
    public VideoPlayer videoPlayer;
    public ArrayList<MessageObject> imagesArr = new ArrayList<>();
    public final PhotoProgressView[] photoProgressViews = {new PhotoProgressView()};
    public long topicId;
    private Activity parentActivity;
    private boolean isVisible;

    public static PhotoViewer getInstance() {
        if (instance == null) instance = new PhotoViewer();
        return instance;
    }

    public void setParentActivity(Activity activity, BaseFragment fragment, Theme.ResourcesProvider resourcesProvider) {
        StandInFramework.call(find("setParentActivity", Activity.class, BaseFragment.class, Theme.ResourcesProvider.class),
                this, new Object[]{activity, fragment, resourcesProvider}, args -> {
                    if (parentActivity != args[0]) {
                        menuItem = new ActionBarMenuItem((Activity) args[0]);
                        videoItem = new ActionBarMenuItem((Activity) args[0]);
                    }
                    parentActivity = (Activity) args[0];
                    return null;
                });
    }

    /** Opens one message, as a chat does when its video is tapped. */
    public boolean openPhoto(MessageObject message, ChatActivity chatActivity, long dialogId, long mergeDialogId,
                             long topicId, PhotoViewerProvider provider) {
        ArrayList<MessageObject> messages = new ArrayList<>();
        messages.add(message);
        return openPhoto(messages, 0, dialogId, mergeDialogId, topicId, provider);
    }

    public boolean openPhoto(ArrayList<MessageObject> messages, int index, long dialogId, long mergeDialogId,
                             long topicId, PhotoViewerProvider provider) {
        if (parentActivity == null || messages == null || index < 0 || index >= messages.size()) return false;
        imagesArr = new ArrayList<>(messages);
        currentMessageObject = messages.get(index);
        this.topicId = topicId;
        isVisible = true;
        preparePlayer();
        return true;
    }

    void preparePlayer() {
        videoPlayer = new VideoPlayer();
        videoPlayer.setDelegate(new ViewerPlayerDelegate(new ArrayList<>(imagesArr)));
        videoPlayer.preparePlayer(currentMessageObject.getDocument().duration);
        videoPlayer.play();
    }

    public boolean isVisible() {
        return isVisible && parentActivity != null;
    }

    /** Shows the play button while the current video is not playing. */
    public void updatePlayerState(int playbackState, boolean playWhenReady) {
        Method self = find("updatePlayerState", int.class, boolean.class);
        if (!StandInFramework.runsOwnBody(self)) {
            StandInFramework.callOwnBody(self, this, new Object[]{playbackState, playWhenReady}, args -> {
                updatePlayerState((Integer) args[0], (Boolean) args[1]);
                return null;
            });
            return;
        }
        if (currentMessageObject == null) return;
        boolean playing = videoPlayer != null && videoPlayer.isPlaying();
        photoProgressViews[0].setIndexedAlpha(1, playing ? 0f : 1f, true);
    }

    /**
     * Plays the video at the given speed and marks a changed speed on the speed button; a saved
     * speed is kept for the next start. Nothing is animated here.
     */
    public void setCurrentVideoSpeed(boolean save, boolean animated, float speed) {
        if (videoPlayer != null) videoPlayer.setPlaybackSpeed(speed);
        if (videoItem != null) videoItem.setIconColor(speed == 1f ? Color.WHITE : Color.CYAN);
        if (save && parentActivity != null) {
            parentActivity.getSharedPreferences("mainconfig", Activity.MODE_PRIVATE).edit()
                    .putFloat("playback_speed", speed).apply();
        }
    }

    /** Hands the running player to the controller, which keeps playing it after the viewer closes. */
    public void injectVideoPlayerToMediaController() {
        if (videoPlayer == null) return;
        MediaController.getInstance().injectVideoPlayer(videoPlayer, currentMessageObject);
        videoPlayer = null;
    }

    /** Stops the viewer's player; with savePosition the message keeps where it stopped. */
    void releasePlayer(boolean savePosition) {
        if (videoPlayer == null) return;
        if (savePosition && currentMessageObject != null) {
            currentMessageObject.playedPositionMs = videoPlayer.getCurrentPosition();
        }
        videoPlayer.releasePlayer();
        videoPlayer = null;
    }

    /** Closes the viewer; an animated close would move back to the message in the chat, logged here. */
    public void closePhoto(boolean animated, boolean fromEditMode) {
        if (animated) Log.d("PhotoViewer", "seeking from photo viewer to animation object");
        releasePlayer(true);
        currentMessageObject = null;
        isVisible = false;
    }

    private static Method find(String name, Class<?>... types) {
        try {
            return PhotoViewer.class.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
