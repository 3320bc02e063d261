/*
 * Texts for the controls and sheets. A key that the host app has as a string resource is read
 * through the host's LocaleController (so the host's language applies), else from the context's
 * resources; the module's own keys fall back to the English texts below.
 */
package com.lanvavo.nagramx.videotimer;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class HostStrings {
    /**
     * Texts for keys the host doesn't define; a key missing here as well is returned as its own
     * text.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("Close", "Close");
        DEFAULTS.put("ListenVideo", "Listen to video");
        DEFAULTS.put("ListenVideoBack", "Watch video");
        DEFAULTS.put("ListenVideoFailed", "Could not switch to listening");
        DEFAULTS.put("ListenVideoSeekFailed", "Could not seek");
        DEFAULTS.put("ListenVideoPlay", "Play");
        DEFAULTS.put("ListenVideoPause", "Pause");
        DEFAULTS.put("ListenVideoNext", "Next video");
        DEFAULTS.put("ListenVideoPrevious", "Previous video");
        DEFAULTS.put("ListenVideoSpeed", "Playback speed");
        DEFAULTS.put("ListenVideoTimerAfterCurrent", "After this video");
        DEFAULTS.put("ListenVideoTimerRemaining", "Stops in %s");
        DEFAULTS.put("VideoPlaylist", "Queue");
        DEFAULTS.put("VideoPlaylistOpenFailed", "Could not play this video");
        DEFAULTS.put("VideoWatchOpenFailed", "Could not open the video");
        DEFAULTS.put("VideoSleepTimer", "Sleep timer");
        DEFAULTS.put("VideoSleepTimerMinutes", "%s min");
        DEFAULTS.put("VideoSleepTimerAfterCurrent", "End of current item");
        DEFAULTS.put("VideoSleepTimerStart", "Start timer");
        DEFAULTS.put("VideoSleepTimerCancel", "Turn off timer");
        DEFAULTS.put("AudioSleepTimerFinished", "Sleep timer: playback paused");
        DEFAULTS.put("AccDescrPlayerSeekBar", "Seek bar");
        DEFAULTS.put("SpeedSlow", "0.5x");
        DEFAULTS.put("SpeedNormal", "Normal");
        DEFAULTS.put("SpeedMedium", "1.2x");
        DEFAULTS.put("SpeedFast", "1.5x");
        DEFAULTS.put("SpeedVeryFast", "1.7x");
        DEFAULTS.put("SpeedSuperFast", "2x");
    }

    private final HostBridge bridge;
    private final Class<?> localeController;

    HostStrings(HostBridge bridge) {
        this.bridge = bridge;
        localeController = bridge.loadClass(NagramDexProfile.KEY_LC);
    }

    String get(Context context, String key) {
        // A null context skips the resource lookup, so only the defaults below apply.
        int id = context == null ? 0
                : context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (id != 0) {
            // Calls the host's getString(String, int) with the key and resource id; when the class
            // or method is missing, or the text is empty or not a String, the context's own string
            // for that id is used instead.
            Object text = bridge.invokeStaticAdaptive(localeController, "getString", key, id);
            if (text instanceof String && !((String) text).isEmpty()) return (String) text;
            return context.getString(id);
        }
        // Example: "VideoSleepTimer" with no host resource gives "Sleep timer", and "Unknown"
        // gives "Unknown".
        return DEFAULTS.getOrDefault(key, key);
    }

    String format(Context context, String key, String value) {
        // The key's text must take one %s. Example: "VideoSleepTimerMinutes" with "15" and no host
        // resource gives "15 min".
        return String.format(Locale.getDefault(), get(context, key), value);
    }

    /** 65_000 gives "1:05", 3_725_000 gives "1:02:05"; negative values count as zero. */
    static String formatDurationClock(long milliseconds) {
        // Milliseconds are truncated to whole seconds, so 59_999 gives "0:59"; hours have no upper
        // limit, so 100 hours gives "100:00:00".
        long seconds = Math.max(0L, milliseconds) / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds / 60L % 60L;
        long rest = seconds % 60L;
        return hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.ROOT, "%d:%02d", minutes, rest);
    }
}
