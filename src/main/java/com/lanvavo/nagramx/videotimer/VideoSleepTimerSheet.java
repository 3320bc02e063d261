/*
 * The sleep-timer choice sheet, shown in the host's BottomSheet: one row per preset duration, for
 * video an "end of current item" row, and a row that turns an armed timer off. A choice reports
 * (mode, minutes) to the caller and closes the sheet. The audio variant offers durations only.
 * The static helpers open a host BottomSheet and install a custom view in it; ListenVideoPage
 * uses them for its own sheet too.
 */
package com.lanvavo.nagramx.videotimer;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class VideoSleepTimerSheet {
    /**
     * Preset lengths in minutes, listed top to bottom in this order. Each row reports
     * MODE_DURATION with its value. The row whose value equals an armed duration timer's minutes
     * is drawn in the accent colour.
     */
    static final int[] PRESET_MINUTES = {5, 10, 15, 20, 30, 45, 60, 90, 120};

    /**
     * Gets the chosen mode and minutes once the sheet is already dismissed; the
     * end-of-current-item row always passes 0 minutes.
     */
    interface Selection {
        void onSelected(int mode, int minutes);
    }

    private final HostProfile host;
    private final HostTheme theme;
    private final HostStrings strings;
    private final HostBridge.Logger logger;
    /**
     * When true the end-of-current-item row is left out, so only duration modes can be picked.
     */
    private final boolean audio;
    /**
     * The dialog this instance last showed, kept so that a later show or a choice can close it;
     * null when none is open.
     */
    private Dialog shown;

    VideoSleepTimerSheet(HostProfile host, HostTheme theme, HostStrings strings, HostBridge.Logger logger) {
        this(host, theme, strings, logger, false);
    }

    VideoSleepTimerSheet(HostProfile host, HostTheme theme, HostStrings strings, HostBridge.Logger logger,
            boolean audio) {
        this.host = host;
        this.theme = theme;
        this.strings = strings;
        this.logger = logger;
        this.audio = audio;
    }

    /** Opens the sheet for the state; returns whether it was shown. */
    boolean show(Activity activity, TimerState state, Selection selection, Runnable cancel) {
        // Closing the earlier sheet first keeps at most one sheet from this instance on screen.
        dismiss();
        Class<?> sheetClass = host.bridge.loadClass(NagramDexProfile.KEY_BS);
        Object sheet = newBottomSheet(host.bridge, sheetClass, activity, false, null);
        // Anything that is not a Dialog, including null from a missing class or constructor, ends
        // here before any view is built.
        if (!(sheet instanceof Dialog)) {
            logger.log("Sleep timer sheet unavailable: host BottomSheet missing", null);
            return false;
        }
        Dialog dialog = (Dialog) sheet;
        int background = theme.activeColor("dialogBackground");
        int text = theme.activeColor("dialogTextBlack");
        int accent = theme.accentColor(background);
        host.bridge.invokeNamed(dialog, "setBackgroundColor", background);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, theme.dp(activity, 8), 0, theme.dp(activity, 8));
        TextView title = row(activity, strings.get(activity, "VideoSleepTimer"), text);
        title.setTypeface(theme.bold());
        body.addView(title);
        // The status line shows a fixed text in end-of-current-item mode. Otherwise
        // remainingMinutes goes back to milliseconds for the clock format, so the time shown is in
        // whole minutes rounded up: 3 minutes left gives 180000 ms.
        if (state != null && state.active) {
            String remaining = state.mode == VideoBackgroundSession.MODE_AFTER_CURRENT
                    ? strings.get(activity, "ListenVideoTimerAfterCurrent")
                    : strings.format(activity, "ListenVideoTimerRemaining",
                            HostStrings.formatDurationClock(state.remainingMinutes * 60000L));
            body.addView(row(activity, remaining, theme.alpha(text, 160)));
        }
        for (int minutes : PRESET_MINUTES) {
            // Only an armed duration timer marks a preset; a disarmed state or end-of-current-item
            // mode leaves every preset in the plain text colour.
            boolean selected = state != null && state.active
                    && state.mode == VideoBackgroundSession.MODE_DURATION && state.minutes == minutes;
            TextView option = row(activity,
                    strings.format(activity, "VideoSleepTimerMinutes", String.valueOf(minutes)),
                    selected ? accent : text);
            option.setOnClickListener(view -> choose(view, selection, VideoBackgroundSession.MODE_DURATION, minutes));
            body.addView(option);
        }
        if (!audio) {
            TextView afterCurrent = row(activity, strings.get(activity, "VideoSleepTimerAfterCurrent"),
                    state != null && state.active && state.mode == VideoBackgroundSession.MODE_AFTER_CURRENT
                            ? accent : text);
            afterCurrent.setOnClickListener(view ->
                    choose(view, selection, VideoBackgroundSession.MODE_AFTER_CURRENT, 0));
            body.addView(afterCurrent);
        }
        // The off row exists only while a timer is armed, and it runs cancel rather than the
        // selection.
        if (state != null && state.active) {
            TextView off = row(activity, strings.get(activity, "VideoSleepTimerCancel"), accent);
            off.setOnClickListener(view -> {
                HostTheme.tapHaptic(view);
                dismiss();
                cancel.run();
            });
            body.addView(off);
        }
        // When the host has no setter the dialog is never shown, and shown stays null from the
        // dismiss at the start.
        if (!attachBottomSheetContent(host.bridge, dialog, body)) {
            logger.log("Sleep timer sheet unavailable: host setCustomView missing", null);
            return false;
        }
        shown = dialog;
        dialog.show();
        return true;
    }

    void dismiss() {
        // Shown is read and cleared before dismissing, so a dismiss callback that calls back in
        // here finds null and does nothing more.
        Dialog dialog = shown;
        shown = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /** A host BottomSheet(context, needFocus, resourcesProvider), or null when it cannot be made. */
    static Object newBottomSheet(HostBridge bridge, Class<?> sheetClass, Activity activity, boolean needFocus,
            Object resourcesProvider) {
        // The three-argument constructor is tried first; when it gives null, the two-argument
        // (context, needFocus) form is tried.
        if (sheetClass == null) return null;
        Object sheet = bridge.newInstance(sheetClass, activity, needFocus, resourcesProvider);
        return sheet != null ? sheet : bridge.newInstance(sheetClass, activity, needFocus);
    }

    /** Installs the view as the sheet's custom view; false when the host has no setter. */
    static boolean attachBottomSheetContent(HostBridge bridge, Dialog dialog, View content) {
        if (dialog == null || content == null) return false;
        // setCustomView(View) is looked up on the dialog's runtime class; invokeVoid's result is
        // returned as the success flag.
        return bridge.invokeVoid(dialog, bridge.findMethod(dialog.getClass(), "setCustomView", View.class), content);
    }

    private void choose(View view, Selection selection, int mode, int minutes) {
        // Order is haptic, then dismiss, then report, so the selection runs with this sheet closed
        // and may open another one.
        HostTheme.tapHaptic(view);
        dismiss();
        selection.onSelected(mode, minutes);
    }

    private TextView row(Activity activity, String label, int color) {
        TextView row = new TextView(activity);
        row.setText(label);
        row.setTextColor(color);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // A 48 dp minimum height with 21 dp side padding gives every row, title included, the same
        // touch size.
        row.setMinHeight(theme.dp(activity, 48));
        row.setPadding(theme.dp(activity, 21), 0, theme.dp(activity, 21), 0);
        return row;
    }
}
