/*
 * Stand-in host (the chat client cannot be had here): the controller that plays a queue of music
 * tracks or videos, one player at a time. A track that ends starts the next one of the playlist.
 * Members the module hooks run through the stand-in framework; playMessage and pauseMessage keep
 * their bodies in themselves (StandInFramework.callOwnBody), so that the profile resolver finds in
 * the built dex what they call and read.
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

    /**
     * The controller's listener on one player: only the current player's states reach the
     * controller, and an ended track moves on to the next one.
     */
    public class PlayerDelegate implements VideoPlayer.VideoPlayerDelegate {
        private final int playerNum;
        private final MessageObject message;
        private final int[] playCount;
        private final boolean destroyAtEnd;

        public PlayerDelegate(int playerNum, MessageObject message, int[] playCount, boolean destroyAtEnd) {
            this.playerNum = playerNum;
            this.message = message;
            this.playCount = playCount;
            this.destroyAtEnd = destroyAtEnd;
        }

        @Override
        public void onStateChanged(boolean playWhenReady, int playbackState) {
            StandInFramework.call(find(PlayerDelegate.class, "onStateChanged", boolean.class, int.class), this,
                    new Object[]{playWhenReady, playbackState}, args -> {
                        if (playerNum == MediaController.this.playerNum) {
                            updateVideoState(message, playCount, destroyAtEnd, (Boolean) args[0], (Integer) args[1]);
                        }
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
        Method self = find(MediaController.class, "playMessage", MessageObject.class);
        if (!StandInFramework.runsOwnBody(self)) {
            return (Boolean) StandInFramework.callOwnBody(self, this, new Object[]{message},
                    args -> playMessage((MessageObject) args[0]));
        }
        if (message == null) return false;
        boolean video = MessageObject.isVideoMessage(message.messageOwner);
        if (!video && !message.isMusic()) return false;
        cleanupPlayer(false, false, false, false);
        VideoPlayer player = new VideoPlayer();
        playerNum++;
        player.setPlaybackSpeed(playbackSpeed);
        player.preparePlayer(message.getDocument().duration);
        player.setDelegate(new PlayerDelegate(playerNum, message, new int[1], false));
        if (video) videoPlayer = player; else audioPlayer = player;
        playingMessageObject = message;
        int index = playlist.indexOf(message);
        if (index >= 0) currentPlaylistNum = index;
        isPaused = false;
        FileLoader.getInstance(message.currentAccount).loadingVideos.add(message.getDocument());
        player.play();
        return true;
    }

    /** Pauses the playing message and tells the account's observers; the second flag is unused here. */
    public boolean pauseMessage(MessageObject message, boolean byUser) {
        Method self = find(MediaController.class, "pauseMessage", MessageObject.class, boolean.class);
        if (!StandInFramework.runsOwnBody(self)) {
            return (Boolean) StandInFramework.callOwnBody(self, this, new Object[]{message, byUser},
                    args -> pauseMessage((MessageObject) args[0], (Boolean) args[1]));
        }
        VideoPlayer player = player();
        if (player == null || message != playingMessageObject) return false;
        player.pause();
        isPaused = true;
        NotificationCenter.getInstance(message.currentAccount).postNotificationName(
                NotificationCenter.messagePlayingPlayStateChanged, message.getId());
        return true;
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
        player.setDelegate(new PlayerDelegate(playerNum, message, new int[1], false));
        isPaused = !player.isPlaying();
    }

    /**
     * The player's state as the controller keeps it: a ready player's file is loaded, and an
     * ended item moves on to the next one.
     */
    public void updateVideoState(MessageObject message, int[] playCount, boolean destroyAtEnd, boolean playWhenReady,
                                 int playbackState) {
        if (message != playingMessageObject) return;
        if (playbackState == 3) FileLoader.getInstance(message.currentAccount).loadingVideos.remove(message.getDocument());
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
