/*
 * Stand-in host (the chat client cannot be had here): the controller that plays a queue of music
 * tracks or videos, one player at a time. A track that ends starts the next one of the playlist.
 * Members the module hooks run through the stand-in framework; those whose calls and reads the
 * profile resolver looks for keep their bodies in themselves (StandInFramework.callOwnBody), so
 * that it finds them in the built dex.
 */
package org.telegram.messenger;

import android.media.AudioManager;

import io.github.libxposed.api.StandInFramework;

import org.telegram.ui.Components.VideoPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class MediaController implements AudioManager.OnAudioFocusChangeListener {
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
    /** While another app briefly holds the audio focus, music plays lower. */
    private boolean ducked;
    /** The started playback service, which shows the playing message in its notification. */
    public MusicPlayerService musicPlayerService;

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
            Method self = find(PlayerDelegate.class, "onStateChanged", boolean.class, int.class);
            if (!StandInFramework.runsOwnBody(self)) {
                StandInFramework.callOwnBody(self, this, new Object[]{playWhenReady, playbackState}, args -> {
                    onStateChanged((Boolean) args[0], (Integer) args[1]);
                    return null;
                });
                return;
            }
            if (playerNum == MediaController.this.playerNum) {
                updateVideoState(message, playCount, destroyAtEnd, playWhenReady, playbackState);
            }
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
        if (video) {
            videoPlayer = player;
            FileLoader.getInstance(message.currentAccount).loadingVideos.add(message.getDocument());
        } else {
            audioPlayer = player;
        }
        playingMessageObject = message;
        updateVolume();
        int index = playlist.indexOf(message);
        if (index >= 0) currentPlaylistNum = index;
        isPaused = false;
        if (musicPlayerService != null && canStartMusicPlayerService()) {
            musicPlayerService.createNotification(message, false);
        }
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

    /** Releases the player; the playing message keeps where it stopped. */
    public void cleanupPlayer(boolean notify, boolean stopService, boolean byVoiceEnd, boolean transferPlayerToPhotoViewer) {
        Method self = find(MediaController.class, "cleanupPlayer", boolean.class, boolean.class, boolean.class,
                boolean.class);
        if (!StandInFramework.runsOwnBody(self)) {
            StandInFramework.callOwnBody(self, this, new Object[]{notify, stopService, byVoiceEnd,
                    transferPlayerToPhotoViewer}, args -> {
                        cleanupPlayer((Boolean) args[0], (Boolean) args[1], (Boolean) args[2], (Boolean) args[3]);
                        return null;
                    });
            return;
        }
        VideoPlayer player = player();
        if (player != null) {
            if (playingMessageObject != null) playingMessageObject.playedPositionMs = player.getCurrentPosition();
            player.releasePlayer();
        }
        audioPlayer = null;
        videoPlayer = null;
        playingMessageObject = null;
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
        if (playbackState == 3 && videoPlayer != null) {
            FileLoader.getInstance(message.currentAccount).loadingVideos.remove(message.getDocument());
        }
        if (playbackState == 4) playNext();
    }

    /** Music and videos show in the notification; secret media do not. */
    public boolean canStartMusicPlayerService() {
        MessageObject message = playingMessageObject;
        return message != null && message.messageOwner.ttl == 0 && (message.isMusic() || message.isVideo());
    }

    public boolean isMessagePaused() {
        return isPaused || downloadingCurrentMessage;
    }

    /** Puts the playlist in the chat's order. */
    public void sortPlaylist() {
        MessageObject current = currentPlaylistNum < playlist.size() ? playlist.get(currentPlaylistNum) : null;
        Collections.sort(playlist, Comparator.comparingInt(MessageObject::getId));
        currentPlaylistNum = Math.max(0, playlist.indexOf(current));
    }

    /** Puts the playlist in a random order, the playing message first. */
    public void buildShuffledPlayList() {
        ArrayList<MessageObject> rest = new ArrayList<>(playlist);
        ArrayList<MessageObject> shuffled = new ArrayList<>();
        if (currentPlaylistNum < rest.size()) shuffled.add(rest.remove(currentPlaylistNum));
        Random random = new Random();
        while (!rest.isEmpty()) shuffled.add(rest.remove(random.nextInt(rest.size())));
        playlist = shuffled;
        currentPlaylistNum = 0;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        ducked = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        updateVolume();
    }

    private void updateVolume() {
        float volume = ducked && playingMessageObject != null && playingMessageObject.isMusic() ? 0.2f : 1f;
        if (audioPlayer != null) audioPlayer.setVolume(volume);
        if (videoPlayer != null) videoPlayer.setVolume(volume);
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
