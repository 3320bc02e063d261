/* Stand-in host (the chat client cannot be had here): plain class under the readable name the module looks up. */
package androidx.media3.exoplayer;

public class ExoPlayerImpl {
    public int playbackState = 1;
    public boolean playWhenReady;

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }
}
