/*
 * Hooks MediaSession.setPlaybackState so that, for sessions whose controller tag marks them as
 * playback sessions, the published skip-next and skip-previous actions follow whether the
 * ListenVideoAgent queue has a neighbor of the current item. Each tracked session keeps its last
 * original state and the actions computed for it in a weak map. When the queue changes, refresh
 * re-publishes the original state of any session whose actions would now differ, and that call
 * passes back through the hook to be adjusted again. Nothing changes before API 30 or off the main
 * thread.
 */
package com.lanvavo.nagramx.videotimer;

import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Looper;

import com.lanvavo.nagramx.videotimer.core.Xp;

import java.util.Map;
import java.util.WeakHashMap;

final class ListenVideoMediaActions {

    private static final long SKIP_ACTIONS = PlaybackState.ACTION_SKIP_TO_NEXT
        | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

    private final ListenVideoAgent listen;
    /**
     * Weak keys let sessions be collected; both readers touch the map only on the main thread.
     */
    private final Map<MediaSession, PublishedState> sessions = new WeakHashMap<>();

    ListenVideoMediaActions(ListenVideoAgent listen) {
        this.listen = listen;
    }

    void install() {
        var method = Xp.findMethod(MediaSession.class, "setPlaybackState", PlaybackState.class);
        if (Xp.hook(method, chain -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Looper.myLooper() != Looper.getMainLooper())
                return chain.proceed();
            MediaSession session = (MediaSession) chain.getThisObject();
            PlaybackState original = (PlaybackState) chain.getArg(0);
            PublishedState state = sessions.get(session);
            // Sessions are classified on first sight; non-playback sessions are not stored, so
            // their tag is checked on every call.
            if (state == null) {
                var controller = session.getController();
                if (!isPlaybackSession(controller.getTag())) return chain.proceed();
                state = new PublishedState();
                sessions.put(session, state);
            }
            // A null original is still recorded so refresh skips this session.
            state.original = original;
            if (original == null) return chain.proceed();
            long actions = actionsFor(original);
            state.actions = actions;
            // When nothing changes, the original state passes through without building a copy.
            if (actions == original.getActions()) return chain.proceed();
            PlaybackState adjusted = new PlaybackState.Builder(original).setActions(actions).build();
            return chain.proceed(new Object[]{adjusted});
        }) != null)
            listen.addQueueChangedListener(this::refresh);
    }

    private long actionsFor(PlaybackState state) {
        long actions = state.getActions();
        int playbackState = state.getState();
        // Other states, such as stopped, keep whatever actions the app published.
        if (playbackState != PlaybackState.STATE_PLAYING
            && playbackState != PlaybackState.STATE_PAUSED
            && playbackState != PlaybackState.STATE_BUFFERING) return actions;
        return queueActions(actions);
    }

    /**
     * Clears both skip bits, then sets each only if that neighbor exists; with both bits set and
     * only a next item, previous is dropped and next kept. Without a current item the actions are
     * unchanged.
     */
    long queueActions(long actions) {
        Object item = listen.current();
        if (item == null) return actions;
        actions &= ~SKIP_ACTIONS;
        if (listen.adjacent(item, false) != null) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        if (listen.adjacent(item, true) != null) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        return actions;
    }

    private void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) return;
        for (var entry : sessions.entrySet()) {
            MediaSession session = entry.getKey();
            PublishedState state = entry.getValue();
            if (session != null && state.original != null
                && state.actions != actionsFor(state.original))
                session.setPlaybackState(state.original);
        }
    }

    /**
     * Matches exact tag strings only.
     */
    static boolean isPlaybackSession(String tag) {
        return "TelegramMediaSession".equals(tag) || "telegramAudioPlayer".equals(tag);
    }

    private static final class PublishedState {
        PlaybackState original;
        long actions;
    }
}
