/*
 * Snapshot of a sleep timer that the menu row and the timer sheets read: whether it is armed, its
 * mode (1 = after a duration, 2 = at the end of the current item, 0 = none), the minutes it was
 * armed with and the whole minutes left, rounded up.
 */
package com.lanvavo.nagramx.videotimer;

final class TimerState {
    final boolean active;
    final int mode;
    final int minutes;
    final int remainingMinutes;

    TimerState(boolean active, int mode, int minutes, int remainingMinutes) {
        this.active = active;
        this.mode = mode;
        this.minutes = minutes;
        this.remainingMinutes = remainingMinutes;
    }
}
