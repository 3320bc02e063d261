/*
 * Sleep-timer session. arm starts a countdown of the given minutes (mode 1) or waits for the end
 * of the armed item (mode 2); a check scheduled on the given scheduler probes playback through the
 * bound supplier and runs the expire action once the time on the TimeProvider has passed or the
 * item has ended. The session also carries the flag for background (listen) playback.
 */
package com.lanvavo.nagramx.videotimer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Supplier;

final class VideoBackgroundSession {
    static final int MODE_DURATION = 1;
    static final int MODE_AFTER_CURRENT = 2;
    /** Longest wait between two checks while armed. */
    private static final long CHECK_MS = 1_000L;

    interface TimeProvider {
        long elapsedRealtime();
    }

    interface DelayedTaskScheduler {
        void schedule(Runnable task, long delayMs);

        void cancel(Runnable task);
    }

    static final class MainThreadDelayedTaskScheduler implements DelayedTaskScheduler {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void schedule(Runnable task, long delayMs) {
            main.postDelayed(task, delayMs);
        }

        @Override
        public void cancel(Runnable task) {
            main.removeCallbacks(task);
        }
    }

    /**
     * What the bound probe reports: whether its side still holds the timer, the message that is
     * playing, whether that item has ended, and whether playback can still be followed at all.
     */
    static final class ProbeResult {
        final boolean armed;
        final int messageId;
        final boolean ended;
        final boolean available;

        ProbeResult(boolean armed, int messageId, boolean ended, boolean available) {
            this.armed = armed;
            this.messageId = messageId;
            this.ended = ended;
            this.available = available;
        }
    }

    private final HostBridge.Logger logger;
    private final TimeProvider time;
    private final DelayedTaskScheduler scheduler;
    private final Runnable check = this::check;
    private Supplier<ProbeResult> probe = () -> null;
    private Runnable expire = () -> {};
    private Runnable changed = () -> {};
    private boolean armed;
    private int mode;
    private int minutes;
    private int messageId;
    private long deadline;
    private volatile boolean backgroundActive;

    VideoBackgroundSession(HostBridge.Logger logger) {
        this(logger, SystemClock::elapsedRealtime, new MainThreadDelayedTaskScheduler());
    }

    VideoBackgroundSession(HostBridge.Logger logger, TimeProvider time, DelayedTaskScheduler scheduler) {
        this.logger = logger;
        this.time = time;
        this.scheduler = scheduler;
    }

    void bind(Supplier<ProbeResult> probe, Runnable expire, Runnable changed) {
        this.probe = probe;
        this.expire = expire;
        this.changed = changed;
    }

    /** Refuses unknown modes and a duration of no minutes. */
    void arm(int mode, int minutes, int messageId) {
        if (mode != MODE_DURATION && mode != MODE_AFTER_CURRENT) return;
        if (mode == MODE_DURATION && minutes <= 0) return;
        scheduler.cancel(check);
        this.mode = mode;
        this.minutes = mode == MODE_DURATION ? minutes : 0;
        this.messageId = messageId;
        deadline = time.elapsedRealtime() + minutes * 60_000L;
        armed = true;
        logger.log("睡眠定时已设置：mode=" + mode + ", minutes=" + minutes + ", message=" + messageId, null);
        scheduler.schedule(check, nextDelay());
        changed.run();
    }

    boolean isArmed() {
        return armed;
    }

    void disarm() {
        scheduler.cancel(check);
        if (!armed) return;
        armed = false;
        mode = 0;
        changed.run();
    }

    int getMode() {
        return armed ? mode : 0;
    }

    long remainingMs() {
        return armed && mode == MODE_DURATION ? Math.max(0L, deadline - time.elapsedRealtime()) : 0L;
    }

    String getFormattedRemainingTime() {
        return armed && mode == MODE_DURATION ? HostStrings.formatDurationClock(remainingMs()) : "";
    }

    TimerState snapshot() {
        int left = (int) ((remainingMs() + 59_999L) / 60_000L);
        return new TimerState(armed, getMode(), armed ? minutes : 0, left);
    }

    void markBackgroundActive(boolean active) {
        backgroundActive = active;
    }

    boolean isBackgroundActive() {
        return backgroundActive;
    }

    /** True while background playback runs or a timer is armed. */
    boolean isActive() {
        return backgroundActive || armed;
    }

    private long nextDelay() {
        return mode == MODE_DURATION ? Math.max(1L, Math.min(CHECK_MS, remainingMs())) : CHECK_MS;
    }

    private void check() {
        if (!armed) return;
        ProbeResult result = probe.get();
        if (result == null || !result.armed || !result.available) {
            disarm();
            return;
        }
        boolean due = mode == MODE_DURATION
                ? time.elapsedRealtime() >= deadline
                : result.ended || (messageId != 0 && result.messageId != messageId);
        if (!due) {
            scheduler.schedule(check, nextDelay());
            return;
        }
        logger.log("睡眠定时到期：mode=" + mode, null);
        disarm();
        expire.run();
    }
}
