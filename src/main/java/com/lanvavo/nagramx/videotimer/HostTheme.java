/*
 * Colours, shapes, haptics and motion for the module's controls, taken from the host's theme:
 * a colour key is read through the host's Theme class (Theme.key_<name> and Theme.getColor), so
 * the host's current day or night theme applies; keys the host lacks use the given fallback.
 */
package com.lanvavo.nagramx.videotimer;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.Map;

final class HostTheme {
    private static final Map<String, Integer> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("actionBarDefaultSubmenuBackground", 0xFFFFFFFF);
        DEFAULTS.put("actionBarDefaultSubmenuItem", 0xFF222222);
        DEFAULTS.put("actionBarDefaultSubmenuItemIcon", 0xFF676B70);
        DEFAULTS.put("dialogButtonSelector", 0x0F000000);
        DEFAULTS.put("dialogBackground", 0xFFFFFFFF);
        DEFAULTS.put("dialogTextBlack", 0xFF222222);
        DEFAULTS.put("dialogTextGray2", 0xFF757575);
        DEFAULTS.put("windowBackgroundGray", 0xFFF0F0F0);
        DEFAULTS.put("featuredStickers_addButton", 0xFF3A8FD6);
    }

    private final HostBridge bridge;
    private final Class<?> themeClass;

    HostTheme(HostBridge bridge) {
        this.bridge = bridge;
        themeClass = bridge.loadClass(NagramDexProfile.KEY_THEME);
    }

    /** The host's colour for the key, or the fallback when the host has no such key. */
    int color(String key, int fallback) {
        if (themeClass == null) return fallback;
        Object id = bridge.getStaticField(themeClass, "key_" + key);
        if (!(id instanceof Integer)) return fallback;
        Object value = bridge.invokeStaticAdaptive(themeClass, "getColor", id);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    /** The colour of the key in the host's active theme. */
    int activeColor(String key) {
        Integer fallback = DEFAULTS.get(key);
        return color(key, fallback == null ? Color.GRAY : fallback);
    }

    /** The host's accent, made readable against the given background. */
    int accentColor(int background) {
        int accent = activeColor("featuredStickers_addButton");
        if (contrast(accent, background) >= 2.5) return accent;
        return luminance(background) > 0.5 ? 0xFF1B5FA0 : 0xFF8CC8FF;
    }

    int alpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    Typeface bold() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    Drawable createTimerIcon(Activity activity, int color) {
        return ListenVideoIcons.timer(activity, color);
    }

    GradientDrawable roundRect(Activity activity, int radiusDp, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(dp(activity, radiusDp));
        drawable.setColor(color);
        return drawable;
    }

    /** A ripple of the given colour over a transparent rounded shape. */
    Drawable rippleTransparent(Activity activity, int radiusDp, int rippleColor) {
        GradientDrawable mask = roundRect(activity, radiusDp, Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), null, mask);
    }

    static void tapHaptic(View view) {
        if (view != null) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    static void tickHaptic(View view) {
        if (view != null) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
    }

    static Interpolator easeOutQuint() {
        return input -> 1f - (float) Math.pow(1f - input, 5);
    }

    /** A vertical scroll view that lets a pull past the top reach the sheet behind it. */
    static ScrollView pullDownScrollView(Activity activity) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        return scroll;
    }

    private static double contrast(int first, int second) {
        double a = luminance(first) + 0.05;
        double b = luminance(second) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }

    private static double luminance(int color) {
        return (0.2126 * Color.red(color) + 0.7152 * Color.green(color) + 0.0722 * Color.blue(color)) / 255.0;
    }
}
