/*
 * Stand-in host (the chat client cannot be had here): the playback service behind the media
 * notification. It publishes the controller's state on its media session, and the session's
 * skip buttons move the controller through its playlist; the skip handlers run through the
 * stand-in framework, as the module hooks them.
 */
package org.telegram.messenger;

import android.content.Context;
import android.media.session.PlaybackState;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import io.github.libxposed.api.StandInFramework;

public class MusicPlayerService {
    public final MediaSessionCompat mediaSession;
    public MediaMetadataCompat metadata;

    public class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onSkipToNext() {
            skip("onSkipToNext", true);
        }

        @Override
        public void onSkipToPrevious() {
            skip("onSkipToPrevious", false);
        }

        private void skip(String name, boolean next) {
            try {
                StandInFramework.call(SessionCallback.class.getMethod(name), this, new Object[0], args -> {
                    MediaController.getInstance().skipInPlaylist(next);
                    return null;
                });
            } catch (NoSuchMethodException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public MusicPlayerService(Context context) {
        mediaSession = new MediaSessionCompat(context, "TelegramMediaSession");
        mediaSession.setCallback(new SessionCallback());
        MediaController.getInstance().musicPlayerService = this;
    }

    public void createNotification(MessageObject message, boolean forBitmap) {
        metadata = new MediaMetadataCompat.Builder()
                .putString("android.media.metadata.TITLE", message.getDocument().file_name)
                .putLong("android.media.metadata.DURATION", message.getDocument().duration)
                .build();
        updatePlaybackState(0L);
    }

    public void updatePlaybackState(long position) {
        MediaController controller = MediaController.getInstance();
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setState(controller.isPaused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING, position, 1f)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .build());
    }
}
