/*
 * Runs a sleep timer for music playback whose countdown advances only while audio is actually
 * playing, then pauses the track it was armed on. A Playback implementation supplies State
 * snapshots and performs the pause. The agent passes its PlayingClock to a VideoBackgroundSession
 * as that session's time source, so the deadline is measured in playing time. Hook entry points
 * (played, observe, beforeState, afterState) reread the playback state, update the clock, and
 * cancel the timer when the track disappears or the account changes. On expiry the paused State is
 * remembered, so the next ended-state callback for the same player and track can skip the host
 * delegate.
 */
package com.lanvavo.nagramx.videotimer;

import android.os.SystemClock;

import java.util.Objects;

final class AudioSleepTimerAgent {
    /**
     * Implemented by the hook layer. read may return null when nothing is playing, pause receives
     * the State captured at expiry, and changed is bound to the session as its change callback.
     */
    interface Playback {
        State read();

        void pause(State state);

        void changed();
    }

    /**
     * Immutable snapshot of the host player. track is null for anything that is not an eligible
     * music message. A null player makes arm refuse, and afterState cancels on it unless
     * downloading is set.
     */
    static final class State {
        final Track track;
        final Object player;
        final boolean playing;
        final boolean downloading;

        State(Track track, Object player, boolean playing, boolean downloading) {
            this.track = track;
            this.player = player;
            this.playing = playing;
            this.downloading = downloading;
        }
    }

    /**
     * Identifies a message by account, dialog and message id. Value equality over all three lets
     * same() and pause() tell when a different track has been loaded.
     */
    static final class Track {
        final int account;
        final long dialog;
        final int message;

        Track(int account, long dialog, int message) {
            this.account = account;
            this.dialog = dialog;
            this.message = message;
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Track)) return false;
            Track other = (Track) value;
            return account == other.account
                    && dialog == other.dialog
                    && message == other.message;
        }

        @Override
        public int hashCode() {
            return Objects.hash(account, dialog, message);
        }
    }

    /**
     * Stopwatch that accumulates time only over intervals in which running is true, clamping
     * negative steps to zero. Example: reset(true) at 1000, setRunning(false) at 4000, then
     * elapsed() at 9000 returns 3000.
     */
    private static final class PlayingClock {
        private final VideoBackgroundSession.TimeProvider time;
        private long accumulated;
        private long last;
        private boolean running;

        PlayingClock(VideoBackgroundSession.TimeProvider time) {
            this.time = time;
        }

        void reset(boolean running) {
            accumulated = 0L;
            last = time.elapsedRealtime();
            this.running = running;
        }

        void setRunning(boolean value) {
            // Folds in the interval so far under the old running flag before switching, so time is
            // credited to the correct state.
            elapsed();
            running = value;
        }

        long elapsed() {
            long now = time.elapsedRealtime();
            if (running) accumulated += Math.max(0L, now - last);
            last = now;
            return accumulated;
        }
    }

    private final Playback playback;
    private final PlayingClock clock;
    private final VideoBackgroundSession timer;
    private Track anchor;
    /**
     * State that expire paused. It is cleared when play resumes or when a different player or
     * track is seen.
     */
    private State stopped;
    private volatile boolean disposed;

    AudioSleepTimerAgent(Playback playback, HostBridge.Logger logger) {
        this(playback, logger, SystemClock::elapsedRealtime,
                new VideoBackgroundSession.MainThreadDelayedTaskScheduler());
    }

    AudioSleepTimerAgent(
            Playback playback,
            HostBridge.Logger logger,
            VideoBackgroundSession.TimeProvider time,
            VideoBackgroundSession.DelayedTaskScheduler scheduler) {
        this.playback = Objects.requireNonNull(playback, "playback");
        clock = new PlayingClock(Objects.requireNonNull(time, "time"));
        // The session reads time through clock.elapsed, so it sees a paused clock as time standing
        // still.
        timer = new VideoBackgroundSession(
                logger, clock::elapsed, scheduler);
        timer.bind(this::probe, this::expire, playback::changed);
    }

    /**
     * Refuses unless a music track and a player are present. Otherwise it pins the current track
     * as anchor, forgets any earlier stop, restarts the clock (running only if audio is already
     * playing) and arms the session with the anchor's message id. Returns whether the session
     * accepted.
     */
    boolean arm(int minutes) {
        State state = playback.read();
        if (disposed || state == null || state.track == null
                || state.player == null) return false;
        anchor = state.track;
        stopped = null;
        clock.reset(state.playing);
        timer.arm(VideoBackgroundSession.MODE_DURATION, minutes, anchor.message);
        return timer.isArmed();
    }

    TimerState snapshot() {
        return timer.snapshot();
    }

    String remaining() {
        return timer.getFormattedRemainingTime();
    }

    boolean isArmed() {
        return !disposed && timer.isArmed();
    }

    void cancel() {
        clock.setRunning(false);
        anchor = null;
        timer.disarm();
    }

    void dispose() {
        disposed = true;
        stopped = null;
        cancel();
    }

    void played(boolean playing) {
        if (disposed || !playing) return;
        stopped = null;
        reconcile(playback.read());
    }

    void observe() {
        if (!disposed) reconcile(playback.read());
    }

    private void reconcile(State state) {
        if (state == null) {
            clock.setRunning(false);
            return;
        }
        // A remembered stop applies only to the exact player and track, so any change discards it.
        if (stopped != null && !same(stopped, state)) stopped = null;
        // The timer follows its account, not a single track: losing the track or switching account
        // cancels it, while another track on the same account keeps counting.
        if (isArmed()
                && (state.track == null || anchor.account != state.track.account)) {
            cancel();
        }
        clock.setRunning(isArmed() && state.track != null && state.playing);
    }

    /**
     * 在宿主音频状态 delegate 执行前处理状态流转。
     *
     * @return true 表示应当跳过宿主原始 delegate
     */
    boolean beforeState(Object player, boolean playing, int state) {
        if (disposed) return false;
        State current = playback.read();
        if (current == null || current.player != player || current.track == null) {
            return false;
        }
        // 4 = 播放结束，3 = 就绪
        if (state == 4 && stopped != null && same(stopped, current)) {
            return true;
        }
        reconcile(current);
        // Uses the flag and state being reported instead of the reread snapshot.
        clock.setRunning(isArmed() && playing && state == 3);
        return false;
    }

    void afterState(Object player, boolean playing, int state) {
        if (disposed) return;
        State current = playback.read();
        // No message, or no player while no download is in progress, ends the timer.
        if (current == null || (current.player == null && !current.downloading)) {
            cancel();
            return;
        }
        reconcile(current);
        if (current.player == player) {
            clock.setRunning(isArmed() && current.track != null
                    && playing && state == 3);
        }
    }

    /**
     * Refreshes state before reporting. The message id is 0 once no anchor is held.
     */
    private VideoBackgroundSession.ProbeResult probe() {
        observe();
        return new VideoBackgroundSession.ProbeResult(
                isArmed(), anchor == null ? 0 : anchor.message, false, true);
    }

    /**
     * Cancels without pausing when the account no longer matches. Otherwise stopped is set before
     * pause, so beforeState recognises the ended callback that follows. cancel leaves stopped
     * untouched.
     */
    private void expire() {
        State state = playback.read();
        Track target = anchor;
        if (disposed || state == null || state.track == null || target == null
                || target.account != state.track.account) {
            cancel();
            return;
        }
        stopped = state;
        cancel();
        playback.pause(state);
    }

    /**
     * Players compare by identity, tracks by value.
     */
    private static boolean same(State left, State right) {
        return left.player == right.player && Objects.equals(left.track, right.track);
    }
}
