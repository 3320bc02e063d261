/*
 * Stand-in of the support library's media session that the host bundles (not served here): it
 * wraps a framework MediaSession and forwards the playback state, and its Callback receives the
 * notification's transport buttons.
 */
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import io.github.libxposed.api.StandInFramework;

public class MediaSessionCompat {
    public abstract static class Callback {
        public void onSkipToNext() {
        }

        public void onSkipToPrevious() {
        }
    }

    public final MediaSession session;
    public Callback callback;
    /** The state last handed to the framework session, after any hook. */
    public PlaybackState published;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public void setCallback(Callback value) {
        callback = value;
    }

    /** The framework call runs through the stand-in framework, as a hooked framework member does. */
    public void setPlaybackState(PlaybackState state) {
        try {
            StandInFramework.call(MediaSession.class.getMethod("setPlaybackState", PlaybackState.class), session,
                    new Object[]{state}, args -> {
                        published = (PlaybackState) args[0];
                        session.setPlaybackState(published);
                        return null;
                    });
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
