/*
 * Builds the player controls of a video listening screen: skip and play buttons, side action
 * items, a playback speed menu and a seek bar. Where it can, it makes the host app's own widgets
 * through HostBridge reflection. When a host class or method is missing, it falls back to plain
 * Android views or to hidden placeholders. Colors come from HostTheme keys, with the constructor's
 * tint and accent as defaults, and text comes from HostStrings. speed() stores the speed icon and
 * option views in fields that updateSpeed later recolors, so updateSpeed only has visible effect
 * after speed() has run.
 */
package com.lanvavo.nagramx.videotimer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.IntSupplier;

final class HostListenControls {
    /**
     * Passed as the second argument of the host's createSelectorDrawable in playerSelector.
     */
    private static final int CIRCLE_MASK = 1;
    private static final int PLAY_RADIUS_DP = 24;
    private static final int SIDE_BUTTON_RADIUS_DP = 18;
    private static final int SKIP_RADIUS_DP = 22;
    /**
     * SPEEDS, SPEED_ICONS and SPEED_LABELS are parallel arrays read with the same index in
     * speed(), and that index is also the submenu item id, so all three must keep the same length
     * and order.
     */
    private static final float[] SPEEDS = {
        0.5f, 1.0f, 1.2f, 1.5f, 1.7f, 2.0f
    };
    private static final String[] SPEED_ICONS = {
        "msg_speed_slow", "msg_speed_normal", "msg_speed_medium",
        "msg_speed_fast", "msg_speed_veryfast", "msg_speed_superfast"
    };
    private static final String[] SPEED_LABELS = {
        "SpeedSlow", "SpeedNormal", "SpeedMedium",
        "SpeedFast", "SpeedVeryFast", "SpeedSuperFast"
    };
    /**
     * Layer names in the skip animation that are recolored with playerColor.
     */
    private static final String[] SKIP_LAYERS = {
        "Triangle 3", "Triangle 4", "Rectangle 4"
    };

    private final Context context;
    private final HostBridge bridge;
    private final HostTheme theme;
    private final HostStrings strings;
    private final int tint;
    private final int accent;
    private final int playerColor;
    private final int timeColor;
    private final Class<?> themeClass;
    /**
     * Set only by speed(), so it stays null until that runs, and updateSpeed skips it while null.
     */
    private Object speedIcon;
    /**
     * One slot per SPEEDS entry; a slot stays null when addSubItem did not return a View.
     */
    private View[] speedOptions;

    /**
     * Resolves the player and time colors once, with tint as the fallback, so later theme changes
     * are not picked up by controls built from this instance.
     */
    HostListenControls(Context context, HostProfile profile, HostTheme theme, HostStrings strings, int tint, int accent) {
        this.context = context;
        bridge = profile.bridge;
        this.theme = theme;
        this.strings = strings;
        this.tint = tint;
        this.accent = accent;
        playerColor = theme.color("player_button", tint);
        timeColor = theme.color("player_time", tint);
        themeClass = bridge.loadClass("org.telegram.ui.ActionBar.Theme");
    }

    /**
     * Uses the animated host icon when skipAnimation yields one, otherwise a static previous icon.
     * The next button reuses the previous artwork turned 180 degrees. On click it gives haptic
     * feedback, replays the animation if there is one, then runs the callback.
     */
    View skip(boolean next, Runnable run) {
        ImageView animation = skipAnimation();
        ImageView view = animation == null ? new ImageView(context) : animation;
        if (animation == null) view.setImageDrawable(ListenVideoIcons.previous(context, playerColor));
        view.setScaleType(ImageView.ScaleType.CENTER);
        view.setBackground(playerSelector(SKIP_RADIUS_DP));
        if (next) view.setRotation(180f);
        view.setContentDescription(strings.get(context, next ? "ListenVideoNext" : "ListenVideoPrevious"));
        view.setOnClickListener(ignored -> {
            HostTheme.tickHaptic(ignored);
            if (animation != null) bridge.invokeNamed(animation, "playAnimation");
            run.run();
        });
        return view;
    }

    /**
     * Returns null when the player_prev raw resource is absent (getIdentifier gives 0), when no
     * ImageView can be obtained, or when setAnimation leaves the view without a drawable. In each
     * of these cases skip() uses its static icon.
     */
    private ImageView skipAnimation() {
        int raw = resource("player_prev", "raw");
        if (raw == 0) return null;
        Object rendered = bridge.newInstance("org.telegram.ui.Components.RLottieImageView", context);
        // Falls back to borrowing the icon view of a freshly built host menu item when
        // RLottieImageView cannot be created.
        if (!(rendered instanceof ImageView)) rendered = bridge.invokeNamed(menu(null, 0), "getIconView");
        if (!(rendered instanceof ImageView)) return null;
        ImageView view = (ImageView) rendered;
        bridge.invokeNamed(view, "setAnimation", raw, 20, 20);
        if (view.getDrawable() == null) return null;
        for (String layer : SKIP_LAYERS) bridge.invokeAdaptive(view, "setLayerColor", layer, playerColor);
        // A borrowed icon view is still attached to its menu item, and Android rejects adding a
        // child that already has a parent, so it is detached here before the caller places it.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        return view;
    }

    /**
     * Uses the given drawable, or the host's play_mini_video drawable when none is passed, and
     * multiplies it with playerColor.
     */
    ImageView playButton(Drawable drawable, Runnable run) {
        ImageView button = new ImageView(context);
        if (drawable != null) button.setImageDrawable(drawable);
        else button.setImageResource(resource("play_mini_video", "drawable"));
        button.setColorFilter(playerColor, PorterDuff.Mode.MULTIPLY);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setBackground(playerSelector(PLAY_RADIUS_DP));
        button.setContentDescription(strings.get(context, "ListenVideoPlay"));
        button.setOnClickListener(clicked -> {
            HostTheme.tapHaptic(clicked);
            run.run();
        });
        return button;
    }

    /**
     * Looks up the drawable by name. A missing resource becomes a null drawable, so the menu item
     * keeps no icon of its own. This overload colors with playerColor and adds the circular
     * selector, while the Drawable overload below uses tint and keeps the menu item's own
     * background.
     */
    View action(String icon, String description, Runnable run) {
        View item = actionDrawable(resource(icon, "drawable") == 0 ? null : context.getDrawable(resource(icon, "drawable")), description, playerColor, run);
        item.setBackground(playerSelector(SIDE_BUTTON_RADIUS_DP));
        return item;
    }

    View action(Drawable drawable, String description, Runnable run) {
        return actionDrawable(drawable, description, tint, run);
    }

    /**
     * Does nothing for a null view.
     */
    void setActionIconColor(View view, int color) {
        if (view != null) bridge.invokeNamed(view, "setIconColor", color);
    }

    /**
     * A GONE result from menu() is the placeholder for a failed host item, so it is returned
     * without an icon or listener.
     */
    private View actionDrawable(Drawable drawable, String description, int color, Runnable run) {
        View item = menu(description, color);
        if (item.getVisibility() == View.GONE) return item;
        if (drawable != null) bridge.invokeNamed(item, "setIcon", drawable);
        item.setOnClickListener(ignored -> {
            HostTheme.tapHaptic(item);
            run.run();
        });
        return item;
    }

    /**
     * Returns a hidden placeholder when the agent cannot change speed. The icon comes from the
     * host's SpeedIconDrawable, trying the boolean constructor first and then the no-argument one;
     * without it, the static msg_speed resource id is set instead.
     */
    View speed(ListenVideoAgent agent) {
        if (!agent.canSetSpeed()) return hidden();
        View menu = menu("ListenVideoSpeed", timeColor);
        if (menu.getVisibility() == View.GONE) return menu;
        menu.setBackground(playerSelector(SIDE_BUTTON_RADIUS_DP));
        speedIcon = bridge.newInstance("org.telegram.ui.Components.SpeedIconDrawable", true);
        if (speedIcon == null) speedIcon = bridge.newInstance("org.telegram.ui.Components.SpeedIconDrawable");
        if (speedIcon instanceof Drawable) {
            applySpeedIconColor(timeColor);
            bridge.invokeNamed(menu, "setIcon", speedIcon);
        } else bridge.invokeNamed(menu, "setIcon", resource("msg_speed", "drawable"));
        bridge.invokeNamed(menu, "setLongClickEnabled", false);
        bridge.invokeNamed(menu, "setShowSubmenuByMove", false);
        bridge.invokeNamed(menu, "setAnchor", menu);
        bridge.invokeNamed(menu, "setShowOnTop", true);
        speedOptions = new View[SPEEDS.length];
        for (int i = 0; i < SPEEDS.length; i++) {
            // Copied per iteration so each option's listener applies its own speed rather than the
            // loop's last value.
            float speed = SPEEDS[i];
            // The submenu id is the index i, so it lines up with SPEEDS, SPEED_ICONS and
            // SPEED_LABELS.
            Object option = bridge.invokeNamed(menu, "addSubItem", i, resource(SPEED_ICONS[i], "drawable"), strings.get(context, SPEED_LABELS[i]));
            if (option instanceof View) {
                speedOptions[i] = (View) option;
                speedOptions[i].setOnClickListener(ignored -> {
                    HostTheme.tickHaptic(ignored);
                    bridge.invokeNamed(menu, "closeSubMenu");
                    agent.setSpeed(speed);
                });
            }
        }
        bridge.invokeNamed(menu, "setShowedFromBottom", true);
        menu.setOnClickListener(ignored -> {
            HostTheme.tapHaptic(menu);
            // Refreshes the highlight from the agent's current speed before the submenu opens, so
            // the checked option matches playback even if speed changed elsewhere.
            updateSpeed(agent.speed(), false);
            bridge.invokeNamed(menu, "toggleSubMenu");
        });
        return menu;
    }

    void updateSpeed(float speed) {
        updateSpeed(speed, false);
    }

    /**
     * The icon switches to the active color when speed is at least 0.05 away from 1, so 1.2 gives
     * |0.2| ≥ 0.05, which is active, while 1.02 keeps timeColor. Each option is enabled when
     * within 0.05 of its SPEEDS entry. Because the entries are at least 0.2 apart, at most one
     * option matches; for example, 1.5 enables only index 3.
     */
    void updateSpeed(float speed, boolean animated) {
        if (speedIcon != null) {
            applySpeedIconColor(Math.abs(speed - 1f) >= 0.05f ? theme.color("player_buttonActive", accent) : timeColor);
            bridge.invokeNamed(speedIcon, "setValue", speed, animated);
        }
        if (speedOptions != null) {
            for (int i = 0; i < speedOptions.length; i++) {
                AudioTimerMenu.applyEnabledColor(bridge, speedOptions[i], Math.abs(speed - SPEEDS[i]) < 0.05f, tint, tint, accent);
            }
        }
    }

    /**
     * Prefers a setColor(int) method on the icon. Otherwise it writes the color into its paint
     * field and animatedText object, then invalidates the drawable so the new color is drawn.
     */
    private void applySpeedIconColor(int color) {
        if (speedIcon == null) return;
        Method setColor = bridge.findMethod(speedIcon.getClass(), "setColor", int.class);
        if (setColor != null) {
            bridge.invoke(speedIcon, setColor, color);
            return;
        }
        Object paint = bridge.getField(speedIcon, "paint");
        if (paint instanceof Paint) ((Paint) paint).setColor(color);
        Object animatedText = bridge.getField(speedIcon, "animatedText");
        if (animatedText != null) bridge.invokeNamed(animatedText, "setTextColor", color);
        if (speedIcon instanceof Drawable) ((Drawable) speedIcon).invalidateSelf();
    }

    /**
     * Returns a hidden placeholder when any of these fails: SeekBarView cannot be built, no
     * one-argument setDelegate taking an interface exists, onSeekBarDrag cannot be matched, or the
     * setDelegate call does not succeed. onSeekBarPressed is optional.
     */
    View seekBar(ListenVideoPage page) {
        Object seek = bridge.newInstance("org.telegram.ui.Components.SeekBarView", context);
        if (!(seek instanceof View)) return hidden();
        View view = (View) seek;
        Method setDelegate = bridge.findMethod(view.getClass(), "setDelegate", 1, method -> method.getParameterTypes()[0].isInterface());
        if (setDelegate == null) return hidden();
        Class<?> delegateType = setDelegate.getParameterTypes()[0];
        Method drag = bridge.findMethod(delegateType, "onSeekBarDrag", 2, method -> {
            Class<?>[] params = method.getParameterTypes();
            return method.getReturnType() == void.class
                && ((params[0] == float.class && params[1] == boolean.class)
                || (params[0] == boolean.class && params[1] == float.class));
        });
        Method pressed = bridge.findMethod(delegateType, "onSeekBarPressed", 1, method ->
            method.getReturnType() == void.class && method.getParameterTypes()[0] == boolean.class);
        if (drag == null) return hidden();
        // onSeekBarDrag takes (boolean, float) or (float, boolean) depending on the host version
        boolean flagFirst = drag.getParameterTypes()[0] == boolean.class;
        // The proxy answers equals, hashCode and toString itself, using identity, so the host can
        // compare or log the delegate. It supplies the accessibility description and forwards drag
        // and press events to the page. Any other method returns false, 0 or null according to its
        // return type.
        Object delegate = Proxy.newProxyInstance(
            delegateType.getClassLoader(),
            new Class<?>[]{delegateType},
            (proxy, method, args) -> {
                String name = method.getName();
                if ("equals".equals(name)) return proxy == args[0];
                if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                if ("toString".equals(name)) return "Listen video seek delegate";
                if ("getContentDescription".equals(name)) return strings.get(context, "AccDescrPlayerSeekBar");
                // Arguments are reordered by flagFirst. For example, a (0.4f, true) call with the
                // float first gives flagFirst false, so onSeekDrag(true, 0.4f) is called.
                if (method.equals(drag)) page.onSeekDrag(
                    (Boolean) args[flagFirst ? 0 : 1],
                    (Float) args[flagFirst ? 1 : 0]
                );
                else if (method.equals(pressed)) page.onSeekPressed((Boolean) args[0]);
                if (method.getReturnType() == boolean.class) return false;
                if (method.getReturnType() == int.class) return 0;
                return null;
            });
        if (!bridge.invokeVoid(view, setDelegate, delegate)) return hidden();
        bridge.invokeNamed(view, "setReportChanges", true);
        bridge.invokeNamed(view, "setLineWidth", 4);
        bridge.invokeNamed(view, "setOuterColor", theme.color("player_progress", accent));
        bridge.invokeNamed(view, "setInnerColor", theme.color("player_progressBackground", theme.alpha(tint, 51)));
        return view;
    }

    void updateProgress(View view, float value, boolean determinate) {
        bridge.invokeNamed(view, "setProgress", value, determinate);
    }

    /**
     * Builds a host ActionBarMenuItem with the given color. If construction fails, it returns a
     * GONE placeholder, and callers detect that case through its visibility.
     */
    private View menu(String description, int color) {
        Object item = bridge.newInstance(
            "org.telegram.ui.ActionBar.ActionBarMenuItem",
            context, null, theme.alpha(tint, 24), color, false, null);
        if (!(item instanceof View)) return hidden();
        View view = (View) item;
        if (description != null) view.setContentDescription(strings.get(context, description));
        return view;
    }

    /**
     * Tries the host's circular selector drawable with a dp-scaled radius; if that call yields no
     * Drawable, it builds a plain RippleDrawable of the same color and radius.
     */
    private Drawable playerSelector(int radiusDp) {
        int radius = theme.dp(context, radiusDp);
        int color = theme.color("listSelector", theme.alpha(playerColor, 24));
        Object drawable = bridge.invokeStatic(themeClass, "createSelectorDrawable",
            color, CIRCLE_MASK, radius);
        if (drawable instanceof Drawable) return (Drawable) drawable;
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(color), null, null);
        ripple.setRadius(radius);
        return ripple;
    }

    /**
     * Looks up the resource in the host package by name and type; getIdentifier returns 0 when it
     * is not found, and callers treat 0 as absent.
     */
    private int resource(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Prefers a three-argument setTextAndIcon(CharSequence, int, Drawable), passing 0 for the int.
     * If the view lacks it, the resource supplier is evaluated only then, a non-zero id goes to
     * the two-argument setTextAndIcon, and setIcon(Drawable) is applied afterwards when present.
     * Returns at once for a null bridge or view.
     */
    static void applyMenuIcon(
        HostBridge bridge,
        View view,
        CharSequence description,
        Drawable drawable,
        IntSupplier resource
    ) {
        if (bridge == null || view == null) return;
        Method textAndIcon = bridge.findMethod(view.getClass(), "setTextAndIcon", 3, method -> {
            Class<?>[] parameters = method.getParameterTypes();
            return CharSequence.class.isAssignableFrom(parameters[0])
                && parameters[1] == int.class
                && Drawable.class.isAssignableFrom(parameters[2]);
        });
        if (textAndIcon != null) {
            bridge.invoke(view, textAndIcon, description, 0, drawable);
            return;
        }

        int id = resource == null ? 0 : resource.getAsInt();
        if (id != 0) bridge.invokeNamed(view, "setTextAndIcon", description, id);
        Method icon = bridge.findMethod(view.getClass(), "setIcon", 1,
            method -> Drawable.class.isAssignableFrom(method.getParameterTypes()[0]));
        if (icon != null) bridge.invoke(view, icon, drawable);
    }

    /**
     * A GONE view takes no space in layouts, letting callers add a failed control without null
     * checks.
     */
    private View hidden() {
        View view = new View(context);
        view.setVisibility(View.GONE);
        return view;
    }
}
