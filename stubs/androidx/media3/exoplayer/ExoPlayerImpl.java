/* Stand-in host (the chat client cannot be had here): the player engine behind VideoPlayer, holding its state and duration. */
package androidx.media3.exoplayer;

public class ExoPlayerImpl {
    public int playbackState = 1;
    public boolean playWhenReady;
    public long duration;
    public float volume = 1f;

    public long getDuration() {
        return duration;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setVolume(float value) {
        volume = value;
    }

    public void setPlayWhenReady(boolean value) {
        playWhenReady = value;
    }
}
