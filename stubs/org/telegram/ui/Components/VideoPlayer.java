/*
 * Stand-in host (the chat client cannot be had here): a media player that "plays" a track of a
 * given length on the main looper's clock. It reports ready (3) when it starts and ended (4) when
 * the track's time has been played, through its delegate. Members the module hooks run through
 * the stand-in framework.
 */
package org.telegram.ui.Components;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.exoplayer.ExoPlayerImpl;

import io.github.libxposed.api.StandInFramework;

public class VideoPlayer {
    /** Only the state reaches a delegate here: no frames are rendered and no surface is made. */
    public interface VideoPlayerDelegate {
        void onStateChanged(boolean playWhenReady, int playbackState);

        default void onRenderedFirstFrame() {
        }

        default boolean onSurfaceDestroyed(SurfaceTexture surfaceTexture) {
            return false;
        }

        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }
    }

    public VideoPlayerDelegate delegate;
    public ExoPlayerImpl exoPlayer = new ExoPlayerImpl();
    /** The view a video would be drawn on; none is attached, as nothing is drawn here. */
    private TextureView textureView;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable end = this::ended;
    private long durationMs;
    private long positionMs;
    private long startedAt;
    private float speed = 1f;

    public void preparePlayer(long durationMs) {
        this.durationMs = durationMs;
        exoPlayer.duration = durationMs;
        positionMs = 0;
    }

    public void setDelegate(VideoPlayerDelegate delegate) {
        StandInFramework.call(method("setDelegate", VideoPlayerDelegate.class), this, new Object[]{delegate}, args -> {
            this.delegate = (VideoPlayerDelegate) args[0];
            return null;
        });
    }

    public void play() {
        if (exoPlayer.playWhenReady) return;
        startedAt = SystemClock.elapsedRealtime();
        main.postDelayed(end, (long) Math.ceil(Math.max(0, durationMs - positionMs) / speed));
        onPlayerStateChanged(3, true);
    }

    public void pause() {
        if (!exoPlayer.getPlayWhenReady()) return;
        positionMs = getCurrentPosition();
        exoPlayer.setPlayWhenReady(false);
        main.removeCallbacksAndMessages(null);
        onPlayerStateChanged(exoPlayer.getPlaybackState(), false);
    }

    public void seekTo(long position) {
        boolean playing = exoPlayer.playWhenReady;
        pause();
        positionMs = Math.max(0, Math.min(durationMs, position));
        if (playing) play();
    }

    public void setPlaybackSpeed(float value) {
        boolean playing = exoPlayer.playWhenReady;
        pause();
        speed = value;
        if (playing) play();
    }

    public float getPlaybackSpeed() {
        return speed;
    }

    public void releasePlayer() {
        main.removeCallbacks(end);
        exoPlayer.playWhenReady = false;
        exoPlayer.playbackState = 1;
    }

    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == 3;
    }

    public int getPlaybackState() {
        return exoPlayer.playbackState;
    }

    public void setVolume(float volume) {
        exoPlayer.setVolume(volume);
    }

    public long getDuration() {
        return exoPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return exoPlayer.getPlayWhenReady()
                ? Math.min(durationMs, positionMs + (long) ((SystemClock.elapsedRealtime() - startedAt) * speed)) : positionMs;
    }

    private void ended() {
        positionMs = durationMs;
        onPlayerStateChanged(4, false);
    }

    /** Sets the engine's state and tells the delegate the state that the engine then reports. */
    private void onPlayerStateChanged(int playbackState, boolean playWhenReady) {
        exoPlayer.playbackState = playbackState;
        exoPlayer.playWhenReady = playWhenReady;
        if (delegate != null) delegate.onStateChanged(exoPlayer.getPlayWhenReady(), exoPlayer.getPlaybackState());
    }

    static java.lang.reflect.Method method(String name, Class<?>... types) {
        try {
            return VideoPlayer.class.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
