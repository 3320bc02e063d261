/*
 * Adds a sleep-timer entry to the host's audio player options menu and keeps it in step with the
 * AudioSleepTimerAgent. It takes one of two paths. If a two-argument options-builder method is
 * found by its shape, install intercepts that method and appends a row to the matching menu
 * argument. If no such method is found, attach asks the player's optionsButton to addSubItem and
 * moves the new row to the top of the submenu. Both paths end in bindRow, which records the row in
 * a weak map, wires its click to close the menu and open the timer sheet, and refreshes its text
 * and colours. While the agent is armed and some bound row is attached and visible, a one-second
 * tick on the main handler reruns refresh so the remaining-time subtext keeps updating; dispose
 * stops the tick and removes the rows.
 */
package com.lanvavo.nagramx.videotimer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanvavo.nagramx.videotimer.core.Xp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

final class AudioTimerMenu {
    /**
     * Interval between remaining-time refreshes while a timer row is on screen.
     */
    private static final long MENU_TICK_MS = 1_000L;
    /**
     * Item id passed to addSubItem on the fallback path.
     */
    private static final int TIMER_ITEM_ID = 1314280449;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final HostProfile host;
    private final HostTheme theme;
    private final HostStrings strings;
    private final HostBridge.Logger logger;
    private final AudioSleepTimerAgent agent;
    /**
     * Checked before adding, showing or arming; when it returns false, rows are hidden and clicks
     * do nothing.
     */
    private final BooleanSupplier prepare;
    /**
     * Null when no method of the expected shape exists, and then attach takes the addSubItem path
     * instead of install.
     */
    private final Method optionsBuilder;
    private final VideoSleepTimerSheet sheet;
    /**
     * Keys are the menu objects on the builder path or the optionsButton on the fallback path.
     * Weak keys and weak values let entries disappear with their menus and views, and a present
     * key blocks a second row for the same menu.
     */
    private final Map<Object, WeakReference<View>> rows = new WeakHashMap<>();
    private final Runnable tick = this::tickAttachedRows;
    /**
     * Taken from the last bound row so that finished can show a toast without keeping a view
     * alive.
     */
    private WeakReference<Context> lastContext = new WeakReference<>(null);
    private boolean disposed;

    AudioTimerMenu(HostProfile host, HostTheme theme, HostStrings strings, HostBridge.Logger logger,
                   AudioSleepTimerAgent agent, BooleanSupplier prepare) {
        this.host = host;
        this.theme = theme;
        this.strings = strings;
        this.agent = agent;
        this.prepare = prepare;
        this.logger = logger;
        // Resolved once here so that install and attach agree on which path is active.
        optionsBuilder = findOptionsBuilder(host);
        sheet = new VideoSleepTimerSheet(host, theme, strings, logger, true);
    }

    /**
     * Returns loggedAlready unchanged when there is no builder, so the caller's flag is kept.
     * Otherwise it returns true only if Xp.hook returns a non-null value.
     */
    boolean install(boolean loggedAlready) {
        if (optionsBuilder == null) return loggedAlready;
        return Xp.hook(optionsBuilder, chain -> {
            Object instance = chain.getThisObject();
            Object optionsButton = host.bridge.getField(instance, "optionsButton");
            Object[] args = chain.getArgs();
            // An argument counts only if it has the builder's return type and its scrimView is the
            // same object as this player's optionsButton. Menus anchored elsewhere are skipped,
            // and the item is added before chain.proceed runs.
            for (Object arg : args) {
                if (arg != null && optionsBuilder.getReturnType().isInstance(arg)
                        && host.bridge.getField(arg, "scrimView") == optionsButton) {
                    attachOptions(arg, optionsButton);
                }
            }
            return chain.proceed();
        }) != null;
    }

    /**
     * Accepts an instance method on alertClass that takes the menu type and the message object in
     * either order and returns that same menu type. That type must declare both scrimView and
     * actionBarPopupWindow fields.
     */
    static Method findOptionsBuilder(HostProfile host) {
        return host.bridge.findUniqueByShape(host.playerUi.alertClass, "audioMoreOptions", method -> {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 2) return false;
            Class<?> returnType = method.getReturnType();
            if (host.bridge.findField(returnType, "scrimView") == null
                    || host.bridge.findField(returnType, "actionBarPopupWindow") == null) {
                return false;
            }
            Class<?>[] parameters = method.getParameterTypes();
            return (parameters[0] == returnType && parameters[1] == host.messageObjectClass)
                    || (parameters[1] == returnType && parameters[0] == host.messageObjectClass);
        });
    }

    private void attachOptions(Object menu, Object anchor) {
        // The containsKey check keeps a menu that is built or passed twice from getting two timer
        // rows.
        if (disposed || !(anchor instanceof View) || !prepare.getAsBoolean() || rows.containsKey(menu)) return;
        Context context = ((View) anchor).getContext();
        Class<?> itemClass = host.bridge.loadClass("org.telegram.ui.ActionBar.ActionBarMenuSubItem");
        // Looks for an instance method on the menu that takes exactly one itemClass argument and
        // returns void.
        Method add = host.bridge.findUniqueByShape(menu.getClass(), "addAudioTimerItem", method ->
                !Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == itemClass && method.getReturnType() == void.class);
        if (itemClass == null || add == null) {
            logger.log("音频定时入口不可用：更多菜单缺少原生菜单项追加接口", null);
            return;
        }
        // First tries the constructor that also takes the menu's resourcesProvider, then falls
        // back to the three-argument form.
        Object item = host.bridge.newInstanceAdaptive(itemClass,
                context, false, false, host.bridge.getField(menu, "resourcesProvider"));
        if (item == null) item = host.bridge.newInstance(itemClass, context, false, false);
        if (!(item instanceof View view)) return;
        HostListenControls.applyMenuIcon(host.bridge, view, strings.get(context, "VideoSleepTimer"),
                ListenVideoIcons.timer(context, theme.activeColor("actionBarDefaultSubmenuItemIcon")),
                () -> context.getResources().getIdentifier("photo_timer", "drawable",
                        context.getPackageName()));
        host.bridge.invoke(menu, add, view);
        // Binds only if the add call actually gave the view a parent. Legacy mode makes a click
        // dismiss the popup window.
        if (view.getParent() != null) bindRow(menu, view, true);
    }

    /**
     * When the builder path is active, rows come from install, so this method only refreshes them.
     */
    void attach(Object instance) {
        if (disposed || instance == null) return;
        if (optionsBuilder != null) {
            refresh();
            return;
        }
        Object optionsButton = host.bridge.getField(instance, "optionsButton");
        if (!(optionsButton instanceof View)) return;
        // A row that is still alive for this button means the submenu already holds the item.
        WeakReference<View> existing = rows.get(optionsButton);
        if (existing != null && existing.get() != null) {
            refresh();
            return;
        }
        if (!prepare.getAsBoolean()) return;
        Context context = ((View) optionsButton).getContext();
        String text = strings.get(context, "VideoSleepTimer");
        Object result = host.bridge.invokeNamed(optionsButton, "addSubItem",
                TIMER_ITEM_ID, 0, text);
        if (!(result instanceof View row)) return;
        HostListenControls.applyMenuIcon(host.bridge, row, text,
                ListenVideoIcons.timer(context, theme.activeColor("actionBarDefaultSubmenuItemIcon")),
                () -> context.getResources().getIdentifier("photo_timer", "drawable",
                        context.getPackageName()));
        // Move the timer item to the top of the submenu
        if (row.getParent() instanceof ViewGroup group) {
            group.removeView(row);
            group.addView(row, 0);
        }
        // Non-legacy mode makes a click call closeSubMenu on the button.
        bindRow(optionsButton, row, false);
    }

    private void bindRow(Object anchor, View row, boolean legacy) {
        rows.put(anchor, new WeakReference<>(row));
        lastContext = new WeakReference<>(row.getContext());
        WeakReference<Object> weakAnchor = new WeakReference<>(anchor);
        // The menu is closed first. Then the activity is found from the clicked view's context,
        // and the sheet opens only if not disposed, the activity is alive and prepare still
        // returns true.
        row.setOnClickListener(view -> {
            HostTheme.tapHaptic(view);
            Object owner = weakAnchor.get();
            if (owner != null) {
                if (legacy) {
                    Object popup = host.bridge.getField(owner, "actionBarPopupWindow");
                    if (popup instanceof PopupWindow) ((PopupWindow) popup).dismiss();
                    else host.bridge.invokeNamed(owner, "dismiss");
                } else {
                    host.bridge.invokeNamed(owner, "closeSubMenu");
                }
            }
            Activity activity = activity(view.getContext());
            if (disposed || activity == null || activity.isFinishing() || activity.isDestroyed()
                    || !prepare.getAsBoolean()) return;
            // The selection callback checks disposed and prepare again, because the sheet can
            // outlive either. The audio sheet offers durations only, so only the minutes arm the
            // agent.
            sheet.show(
                    activity,
                    agent.snapshot(),
                    (mode, minutes) -> {
                        if (!disposed && prepare.getAsBoolean()) agent.arm(minutes);
                    },
                    agent::cancel);
        });
        // Rescheduling on attach and detach starts the tick when the menu opens and stops it once
        // no bound row is attached.
        row.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                refresh();
                scheduleTickIfNeeded();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                scheduleTickIfNeeded();
            }
        });
        refresh();
    }

    void refresh() {
        if (disposed) return;
        // One snapshot per pass, so every row shows the same state.
        TimerState state = agent.snapshot();
        for (WeakReference<View> reference : rows.values()) {
            View row = reference.get();
            if (row == null) continue;
            row.setVisibility(prepare.getAsBoolean() ? View.VISIBLE : View.GONE);
            Context context = row.getContext();
            host.bridge.invokeNamed(row, "setText", strings.get(context, "VideoSleepTimer"));
            // A null subtext clears the remaining time when the timer is inactive.
            host.bridge.invokeNamed(row, "setSubtext", state.active ? agent.remaining() : null);
            styleRow(row, state.active);
        }
        scheduleTickIfNeeded();
    }

    /**
     * Uses the four-argument setEnabledByColor when the row's class has one. Otherwise it calls
     * the three-argument form, which drops iconColor.
     */
    static void applyEnabledColor(
            HostBridge bridge, View row, boolean enabled, int textColor, int iconColor, int checkBoxColor) {
        if (bridge == null || row == null) return;
        if (bridge.findMethod(row.getClass(), "setEnabledByColor", 4) != null) {
            bridge.invokeAdaptive(row, "setEnabledByColor",
                    enabled, textColor, iconColor, checkBoxColor);
            return;
        }
        bridge.invokeNamed(row, "setEnabledByColor", enabled, textColor, checkBoxColor);
    }

    private void styleRow(View row, boolean active) {
        int menuColor = theme.activeColor("actionBarDefaultSubmenuBackground");
        int text = theme.activeColor("actionBarDefaultSubmenuItem");
        int icon = theme.activeColor("actionBarDefaultSubmenuItemIcon");
        int accent = theme.accentColor(menuColor);
        applyEnabledColor(host.bridge, row, active, text, icon, accent);
        // When active, the selector is the accent colour with alpha 26 out of 255, about 10
        // percent.
        int selector = active ? theme.alpha(accent, 26) : theme.activeColor("dialogButtonSelector");
        host.bridge.invokeNamed(row, "setSelectorColor", selector);
    }

    /**
     * Conditions are checked again because state can change between posting and running. Since
     * refresh reschedules, the tick repeats every second until the timer is disarmed or no row is
     * visible.
     */
    private void tickAttachedRows() {
        if (!disposed && agent.isArmed() && hasAttachedRow()) refresh();
    }

    private void scheduleTickIfNeeded() {
        // Removing first keeps repeated calls from stacking several pending ticks.
        main.removeCallbacks(tick);
        if (!disposed && agent.isArmed() && hasAttachedRow()) main.postDelayed(tick, MENU_TICK_MS);
    }

    /**
     * Rows hidden by refresh when prepare is false do not count, so they never keep the tick
     * running.
     */
    private boolean hasAttachedRow() {
        for (WeakReference<View> reference : rows.values()) {
            View row = reference.get();
            if (row != null && row.isAttachedToWindow() && row.getVisibility() == View.VISIBLE) return true;
        }
        return false;
    }

    /**
     * Shows a toast on the last bound row's context, unless this object is disposed or that
     * context has been collected.
     */
    void finished() {
        Context context = lastContext.get();
        if (context != null && !disposed) {
            Toast.makeText(context, strings.get(context, "AudioSleepTimerFinished"), Toast.LENGTH_SHORT).show();
        }
    }

    void dispose() {
        // Set first, so queued clicks, sheet callbacks and ticks that run later do nothing.
        disposed = true;
        main.removeCallbacks(tick);
        for (WeakReference<View> reference : rows.values()) {
            View row = reference.get();
            // Each row is captured strongly by its posted runnable, so clearing the map next does
            // not lose it before the main looper runs the removal.
            if (row != null) main.post(() -> {
                row.setOnClickListener(null);
                if (row.getParent() instanceof ViewGroup) {
                    ((ViewGroup) row.getParent()).removeView(row);
                }
            });
        }
        rows.clear();
        lastContext.clear();
        main.post(sheet::dismiss);
    }

    /**
     * Walks down the ContextWrapper chain to the first Activity. It returns null if a wrapper is
     * its own base, which would otherwise loop forever, and also returns null if the chain ends
     * without reaching an Activity.
     */
    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return null;
            context = base;
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
