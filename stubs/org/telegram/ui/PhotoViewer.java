/*
 * Stand-in host (the chat client cannot be had here): the in-app viewer that plays one video of a
 * list with its own player and has a menu button. Members the module hooks run through the
 * stand-in framework.
 */
package org.telegram.ui;

import android.app.Activity;

import io.github.libxposed.api.StandInFramework;

import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.VideoPlayer;

import java.util.ArrayList;

public class PhotoViewer {
    private static PhotoViewer instance;

    public interface PhotoViewerProvider {
    }

    public static class EmptyPhotoViewerProvider implements PhotoViewerProvider {
    }

    public ActionBarMenuItem menuItem;
    public MessageObject currentMessageObject;
    public VideoPlayer videoPlayer;
    /** The message whose video the player shows. */
    public MessageObject videoItem;
    public ArrayList<MessageObject> imagesArr = new ArrayList<>();
    public long topicId;
    private Activity parentActivity;
    private boolean visible;

    public static PhotoViewer getInstance() {
        if (instance == null) instance = new PhotoViewer();
        return instance;
    }

    public void setParentActivity(Activity activity, Theme.ResourcesProvider resourcesProvider) {
        StandInFramework.call(find("setParentActivity", Activity.class, Theme.ResourcesProvider.class), this,
                new Object[]{activity, resourcesProvider}, args -> {
                    if (parentActivity != args[0]) menuItem = new ActionBarMenuItem((Activity) args[0]);
                    parentActivity = (Activity) args[0];
                    return null;
                });
    }

    public boolean openPhoto(ArrayList<MessageObject> messages, int index, long dialogId, long mergeDialogId,
                             long topicId, PhotoViewerProvider provider) {
        if (parentActivity == null || messages == null || index < 0 || index >= messages.size()) return false;
        imagesArr = new ArrayList<>(messages);
        currentMessageObject = messages.get(index);
        videoItem = currentMessageObject;
        this.topicId = topicId;
        visible = true;
        videoPlayer = new VideoPlayer();
        videoPlayer.preparePlayer(currentMessageObject.getDocument().duration);
        videoPlayer.play();
        updatePlayerState(true, 3);
        return true;
    }

    public boolean isVisible() {
        return visible;
    }

    public void updatePlayerState(boolean playWhenReady, int playbackState) {
        StandInFramework.call(find("updatePlayerState", boolean.class, int.class), this,
                new Object[]{playWhenReady, playbackState}, args -> null);
    }

    /** Hands the running player to the controller, which keeps playing it after the viewer closes. */
    public void injectVideoPlayerToMediaController() {
        if (videoPlayer == null) return;
        MediaController.getInstance().injectVideoPlayer(videoPlayer, currentMessageObject);
        videoPlayer = null;
    }

    public void closePhoto(boolean animated, boolean fromEditMode) {
        if (videoPlayer != null) videoPlayer.releasePlayer();
        videoPlayer = null;
        currentMessageObject = null;
        videoItem = null;
        visible = false;
    }

    private static java.lang.reflect.Method find(String name, Class<?>... types) {
        try {
            return PhotoViewer.class.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
