/*
 * Stand-in host (the chat client cannot be had here): the controller that plays a queue of music
 * tracks or videos, one player at a time. A track that ends starts the next one of the playlist.
 * Members the module hooks run through the stand-in framework.
 */
package org.telegram.messenger;

import io.github.libxposed.api.StandInFramework;

import org.telegram.ui.Components.VideoPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class MediaController {
    private static final MediaController INSTANCE = new MediaController();

    public VideoPlayer audioPlayer;
    public VideoPlayer videoPlayer;
    public MessageObject playingMessageObject;
    public boolean isPaused;
    public boolean downloadingCurrentMessage;
    public ArrayList<MessageObject> playlist = new ArrayList<>();
    public int currentPlaylistNum;
    /** Counts the players made, so a callback can tell an old player from the current one. */
    public int playerNum;
    private float playbackSpeed = 1f;

    /** The controller's listener on its player: an ended track moves on to the next one. */
    public class PlayerDelegate implements VideoPlayer.VideoPlayerDelegate {
        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            StandInFramework.call(find(PlayerDelegate.class, "onStateChanged", boolean.class, int.class), this,
                    new Object[]{playWhenReady, playbackState}, args -> {
                        updateVideoState(playingMessageObject, (Boolean) args[0], (Integer) args[1]);
                        return null;
                    });
        }
    }

    public static MediaController getInstance() {
        return INSTANCE;
    }

    public void setPlaylist(ArrayList<MessageObject> messages, MessageObject current) {
        playlist = new ArrayList<>(messages);
        currentPlaylistNum = Math.max(0, playlist.indexOf(current));
        playMessage(current);
    }

    public boolean playMessage(MessageObject message) {
        return (Boolean) StandInFramework.call(find(MediaController.class, "playMessage", MessageObject.class), this,
                new Object[]{message}, args -> {
                    MessageObject next = (MessageObject) args[0];
                    if (next == null) return false;
                    cleanupPlayer(false, false, false, false);
                    VideoPlayer player = new VideoPlayer();
                    playerNum++;
                    player.setPlaybackSpeed(playbackSpeed);
                    player.preparePlayer(next.getDocument().duration);
                    player.setDelegate(new PlayerDelegate());
                    if (next.isVideo()) videoPlayer = player; else audioPlayer = player;
                    playingMessageObject = next;
                    int index = playlist.indexOf(next);
                    if (index >= 0) currentPlaylistNum = index;
                    isPaused = false;
                    player.play();
                    return true;
                });
    }

    public boolean pauseMessage(MessageObject message) {
        return (Boolean) StandInFramework.call(find(MediaController.class, "pauseMessage", MessageObject.class), this,
                new Object[]{message}, args -> {
                    VideoPlayer player = player();
                    if (player == null || args[0] != playingMessageObject) return false;
                    player.pause();
                    isPaused = true;
                    return true;
                });
    }

    public boolean resumeAudio(MessageObject message) {
        VideoPlayer player = player();
        if (player == null || message != playingMessageObject) return false;
        player.play();
        isPaused = false;
        return true;
    }

    public boolean seekToProgress(MessageObject message, float progress) {
        VideoPlayer player = player();
        if (player == null || message != playingMessageObject) return false;
        player.seekTo((long) (player.getDuration() * progress));
        return true;
    }

    public void cleanupPlayer(boolean notify, boolean stopService, boolean byVoiceEnd, boolean transferPlayerToPhotoViewer) {
        StandInFramework.call(find(MediaController.class, "cleanupPlayer", boolean.class, boolean.class, boolean.class,
                boolean.class), this, new Object[]{notify, stopService, byVoiceEnd, transferPlayerToPhotoViewer}, args -> {
                    VideoPlayer player = player();
                    if (player != null) player.releasePlayer();
                    audioPlayer = null;
                    videoPlayer = null;
                    playingMessageObject = null;
                    return null;
                });
    }

    /** Takes over a viewer's running video player, so the video keeps playing without the viewer. */
    public void injectVideoPlayer(VideoPlayer player, MessageObject message) {
        cleanupPlayer(false, false, false, false);
        videoPlayer = player;
        playingMessageObject = message;
        playerNum++;
        player.setPlaybackSpeed(playbackSpeed);
        player.setDelegate(new PlayerDelegate());
        isPaused = !player.isPlaying();
    }

    /** The player's state as the controller keeps it; an ended item moves on to the next one. */
    public void updateVideoState(MessageObject message, boolean playWhenReady, int playbackState) {
        if (message != playingMessageObject) return;
        if (playbackState == 4) playNext();
    }

    public boolean canStartMusicPlayerService() {
        return playingMessageObject != null && (playingMessageObject.isMusic() || playingMessageObject.isVideo());
    }

    public float getPlaybackSpeed(boolean music) {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(boolean music, float speed) {
        playbackSpeed = speed;
        VideoPlayer player = player();
        if (player != null) player.setPlaybackSpeed(speed);
    }

    private VideoPlayer player() {
        return videoPlayer != null ? videoPlayer : audioPlayer;
    }

    /** The notification's skip: the neighbour in the playlist, if there is one. */
    public void skipInPlaylist(boolean next) {
        int index = currentPlaylistNum + (next ? 1 : -1);
        if (index >= 0 && index < playlist.size()) playMessage(playlist.get(index));
    }

    private void playNext() {
        if (currentPlaylistNum + 1 < playlist.size()) {
            playMessage(playlist.get(currentPlaylistNum + 1));
        } else {
            isPaused = true;
        }
    }

    static Method find(Class<?> owner, String name, Class<?>... types) {
        try {
            return owner.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
