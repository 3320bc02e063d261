/* Stand-in host (the chat client cannot be had here): duration text and the host's typefaces (the system's, as no font assets ship here). */
package org.telegram.messenger;

import android.graphics.Typeface;

import java.util.Locale;

public class AndroidUtilities {
    public static String formatFullDuration(int seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static Typeface bold() {
        return getTypeface("fonts/rmedium.ttf");
    }

    public static Typeface getTypeface(String asset) {
        return asset.contains("medium") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }
}
