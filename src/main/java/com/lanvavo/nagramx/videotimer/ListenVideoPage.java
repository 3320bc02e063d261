/*
 * Builds and drives a listen-mode player page inside the host app's BottomSheet, creating the
 * sheet, the ActionBar and an optional PlayPauseDrawable through HostBridge reflection. The
 * constructor stacks a header, a divider, a scrollable cover and title area, and a controls footer
 * in a vertical body whose custom onMeasure caps the height and re-applies orientation-dependent
 * sizes. show() opens the dialog and starts refresh(), which polls ListenVideoAgent on the main
 * Handler and updates only the values that differ from the displayed* fields. Seek bar gestures
 * pass through onSeekPressed, dispatchSeekCancel and onSeekDrag, which issue the seek, hold the
 * target position on screen for a lock window and schedule a SeekReadback that checks the seek and
 * re-issues it once. Dismissal stops polling, readback and animations, then calls the agent's
 * pageClosed.
 */
package com.lanvavo.nagramx.videotimer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Listen-mode page shown inside a host BottomSheet. */
final class ListenVideoPage {
    /**
     * Side of the square, in dp, that addControl gives each footer control; the timer action uses
     * the same width.
     */
    private static final int CONTROL_SIZE_DP = 48;
    /**
     * Polling interval for refresh while playing with a known duration.
     */
    private static final long PLAYING_UPDATE_MS = 80L;
    /**
     * Slower polling interval used when paused, downloading, or when the duration is zero or
     * unknown.
     */
    private static final long PAUSED_UPDATE_MS = 350L;
    /**
     * How long after a committed seek the UI keeps showing the requested target, and the delay
     * before the first readback check.
     */
    private static final long SEEK_LOCK_MS = 650L;
    /**
     * Delay between later readback checks.
     */
    private static final long SEEK_READBACK_INTERVAL_MS = 350L;
    /**
     * A backend position within this many ms of the target counts as reached; for a 10000 ms
     * target, 9800 is accepted and 9700 is not.
     */
    private static final long SEEK_TOLERANCE_MS = 250L;
    /**
     * checks is incremented before this comparison, so the fourth mismatching check fails: roughly
     * 650 + 3 × 350 = 1700 ms after the seek when no retry is posted.
     */
    private static final int SEEK_READBACK_LIMIT = 4;

    /**
     * Posted callbacks run on the main looper, the same thread that view and dialog callbacks use.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(update) can cancel the pending refresh before
     * another one is posted; refresh reschedules itself.
     */
    private final Runnable update = this::refresh;
    private final Activity activity;
    private final ListenVideoAgent player;
    private final HostTheme theme;
    private final HostStrings strings;
    private final HostBridge.Logger logger;
    private final HostBridge bridge;
    /**
     * Host PlayPauseDrawable, or null when it is missing or lacks setPause(boolean, boolean);
     * refresh only calls setPause when this is non-null.
     */
    private final Drawable playIcon;
    private final VideoPlaylistSheet playlist;
    private final int background;
    private final int primary;
    private final int secondary;
    private final int accent;
    private final int coverColor;
    private final HostListenControls hostControls;

    private final Dialog dialog;
    private final LinearLayout body;
    private final FrameLayout header;
    private final TextView timerRemaining;
    private final View timer;
    private final LinearLayout content;
    private final FrameLayout cover;
    private final View coverThumbnail;
    private final ThumbnailLoadingDrawable coverPlaceholder;
    private final TextView title;
    private final LinearLayout controls;
    private final View progress;
    private final TextView elapsed;
    private final TextView total;
    private final LinearLayout buttons;
    private final View previous;
    private final ImageView play;
    private final View next;

    /**
     * Item currently bound to the title and cover; it is compared with player.current() through
     * sameMessage to detect track changes.
     */
    private Object displayed;
    /**
     * Seek lock: the message, the position and an elapsedRealtime deadline.
     * resolveSeekAwarePosition uses them to show the seek target while the backend still reports
     * an older position.
     */
    private Object seekLockMessage;
    private long seekLockUntilMs;
    private long seekLockPositionMs;
    /**
     * Message captured when the seek bar is pressed, together with its seek player. While it
     * matches the current item, refresh leaves progress and elapsed alone so the drag preview
     * stays visible.
     */
    private Object seeking;
    private Object seekingPlayer;
    /**
     * True while a cancel event is dispatched to the seek bar, so the onSeekPressed and onSeekDrag
     * calls it triggers are ignored.
     */
    private boolean dispatchingSeekCancel;

    /**
     * Set once the sheet has opened; until then refresh does not preload neighbouring covers.
     */
    private boolean opened;
    /**
     * True between a watch request and its callback; it stops refresh, seeks and duplicate watch
     * calls.
     */
    private boolean openingVideo;
    /**
     * Last values written to the UI. Null means nothing has been written yet, so the first refresh
     * applies each value without animation.
     */
    private Boolean displayedPaused;
    private String displayedTimer;
    private Boolean displayedCanPrev;
    private Boolean displayedCanNext;
    private Boolean displayedDownloading;
    /**
     * NaN means no speed has been applied yet. Float.compare treats it as different from any real
     * speed, so the first refresh applies the speed without animation.
     */
    private float displayedSpeed = Float.NaN;

    /**
     * Builds the whole view tree eagerly and throws IllegalStateException when the host
     * BottomSheet, ActionBar or custom-view setter cannot be obtained.
     */
    ListenVideoPage(Activity activity, ListenVideoAgent player, HostProfile host, HostTheme theme,
            HostStrings strings, HostBridge.Logger logger) {
        this.activity = activity;
        this.player = player;
        this.theme = theme;
        this.strings = strings;
        // A null logger is replaced by a no-op, so later log calls need no null check.
        this.logger = logger == null ? (message, throwable) -> {} : logger;
        this.bridge = host.bridge;
        Object nativeIcon = bridge.newInstance("org.telegram.ui.Components.PlayPauseDrawable", 28);
        // The host drawable is accepted only when it is a Drawable whose class has a two-boolean
        // setPause, which is the exact call refresh makes.
        boolean usableIcon = nativeIcon instanceof Drawable
                && bridge.findMethod(nativeIcon.getClass(), "setPause", 2, method ->
                method.getParameterTypes()[0] == boolean.class
                        && method.getParameterTypes()[1] == boolean.class) != null;
        playIcon = usableIcon ? (Drawable) nativeIcon : null;
        playlist = new VideoPlaylistSheet(host, theme, strings, logger);

        // Colours are read from host theme keys once; later theme changes are not picked up by
        // this page.
        background = theme.activeColor("dialogBackground");
        primary = theme.activeColor("dialogTextBlack");
        secondary = theme.activeColor("dialogTextGray2");
        accent = theme.accentColor(background);
        coverColor = theme.activeColor("windowBackgroundGray");
        // The secondary text colour doubles as the surface tone for the divider, the cover
        // placeholder and the time-label fallback.
        int surface = secondary;
        hostControls = new HostListenControls(activity, host, theme, strings, primary, accent);

        Class<?> bottomSheetClass = bridge.loadClass("org.telegram.ui.ActionBar.BottomSheet");
        // Any result that is not a Dialog aborts construction, because dismiss listeners and
        // show() rely on Dialog.
        Object sheet = VideoSleepTimerSheet.newBottomSheet(bridge, bottomSheetClass, activity, false, null);
        if (!(sheet instanceof Dialog)) {
            throw new IllegalStateException("Host BottomSheet unavailable");
        }
        dialog = (Dialog) sheet;
        // Configures the host sheet: no automatic top or bottom padding, no open delay, a 260
        // openDuration field, swipe and outside-touch dismissal, and full width.
        bridge.invokeNamed(dialog, "setApplyTopPadding", false);
        bridge.invokeNamed(dialog, "setApplyBottomPadding", false);
        bridge.invokeNamed(dialog, "setOpenNoDelay", true);
        bridge.invokeNamed(dialog, "transitionFromRight", false);
        bridge.setField(dialog, "openDuration", 260);
        bridge.invokeNamed(dialog, "setCanDismissWithSwipe", true);
        bridge.invokeNamed(dialog, "setCanDismissWithTouchOutside", true);
        bridge.setField(dialog, "fullWidth", true);
        bridge.invokeNamed(dialog, "setBackgroundColor", background);
        // Pass the background colour when the host's fixNavigationBar accepts one.
        if (bridge.findMethod(bottomSheetClass, "fixNavigationBar", 1) != null) {
            bridge.invokeNamed(dialog, "fixNavigationBar", background);
        } else {
            bridge.invokeNamed(dialog, "fixNavigationBar");
        }
        bridge.invokeNamed(dialog, "setUseLightStatusBar", false);

        // Removes the pending refresh and readback and stops animations before notifying the
        // agent, so neither keeps reposting after the page is gone.
        dialog.setOnDismissListener(ignored -> {
            main.removeCallbacks(update);
            cancelSeekReadback();
            cancelRunningAnimations();
            player.pageClosed(this);
        });

        body = new LinearLayout(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The spec height is used rather than the display metrics, so the layout follows
                // rotation and window resizes.
                int width = MeasureSpec.getSize(widthSpec);
                int specHeight = MeasureSpec.getSize(heightSpec);
                boolean wide = specHeight > 0 && width > specHeight;
                // Cap the sheet height from the current spec so it follows rotation and resizes.
                int visible = sheetMaxHeight(specHeight, dp(wide ? 24 : 64), dp(240));
                // Falls back to plain LinearLayout measuring when the height is unspecified or
                // before the constructor has added all four children.
                if (specHeight <= 0 || getChildCount() < 4) {
                    super.onMeasure(widthSpec, visible > 0
                            ? MeasureSpec.makeMeasureSpec(visible, MeasureSpec.AT_MOST) : heightSpec);
                    return;
                }
                // Re-apply the size-dependent layout whenever the measured area changes.
                if (width > 0 && (wide != appliedWide || width != appliedWidthPx
                        || specHeight != appliedHeightPx)) {
                    applyResponsiveLayout(wide, width, specHeight);
                }
                // Header, divider and footer are measured first; the scroll area receives what
                // remains, but never less than dp(96).
                int childHeightSpec = MeasureSpec.makeMeasureSpec(visible, MeasureSpec.AT_MOST);
                View header = getChildAt(0);
                View separator = getChildAt(1);
                View scroll = getChildAt(2);
                View footer = getChildAt(3);
                measureChildWithMargins(header, widthSpec, 0, childHeightSpec, 0);
                measureChildWithMargins(separator, widthSpec, 0, childHeightSpec, 0);
                measureChildWithMargins(footer, widthSpec, 0, childHeightSpec, 0);
                int fixed = getPaddingTop() + getPaddingBottom()
                        + childHeightWithMargins(header) + childHeightWithMargins(separator)
                        + childHeightWithMargins(footer);
                // With visible 1936 and fixed 600, the scroll area may take up to 1336 px.
                int scrollHeight = Math.max(dp(96), visible - fixed);
                measureChildWithMargins(scroll, widthSpec, 0,
                        MeasureSpec.makeMeasureSpec(scrollHeight, MeasureSpec.AT_MOST), 0);
                scrollHeight = resolveScrollHeight(scroll.getMeasuredHeight(), scrollHeight,
                        fixed + verticalMargins(scroll), specHeight, visible, dp(560), wide);
                // In portrait the scroll area may be stretched up to the sheet's minimum height.
                if (scrollHeight != scroll.getMeasuredHeight()) {
                    measureChildWithMargins(scroll, widthSpec, 0,
                            MeasureSpec.makeMeasureSpec(scrollHeight, MeasureSpec.EXACTLY), 0);
                }
                int measuredWidth = getPaddingLeft() + getPaddingRight() + maxChildWidthWithMargins(this);
                // Because the scroll area has a dp(96) minimum, the sum may exceed visible; the
                // reported height is capped at visible either way.
                int height = Math.min(visible, fixed + childHeightWithMargins(scroll));
                setMeasuredDimension(resolveSize(measuredWidth, widthSpec), resolveSize(height, childHeightSpec));
            }
        };
        body.setOrientation(LinearLayout.VERTICAL);

        header = new FrameLayout(activity);
        Object rawActionBar = bridge.newInstance("org.telegram.ui.ActionBar.ActionBar", activity);
        // Retries the ActionBar constructor with an extra null argument when the one-argument form
        // produced nothing.
        if (rawActionBar == null) {
            rawActionBar = bridge.newInstance("org.telegram.ui.ActionBar.ActionBar", activity, null);
        }
        if (!(rawActionBar instanceof View)) {
            throw new IllegalStateException("Host ActionBar unavailable");
        }
        View actionBar = (View) rawActionBar;
        bridge.invokeNamed(actionBar, "setOccupyStatusBar", false);
        bridge.invokeNamed(actionBar, "setCastShadows", false);
        bridge.invokeNamed(actionBar, "setTitle", strings.get(activity, "ListenVideo"));
        bridge.invokeNamed(actionBar, "setTitleColor", primary);
        bridge.invokeNamed(actionBar, "setItemsColor", primary, false);
        bridge.invokeNamed(actionBar, "setItemsBackgroundColor", theme.alpha(primary, 22), false);
        // Prefers the down-arrow icon. When it is absent, ic_ab_back is used and its view is
        // rotated by −90 degrees further down.
        int backIcon = activity.getResources().getIdentifier(
                "baseline_keyboard_arrow_down_24", "drawable", activity.getPackageName());
        boolean usingFallbackBack = backIcon == 0;
        if (usingFallbackBack) {
            backIcon = activity.getResources().getIdentifier(
                    "ic_ab_back", "drawable", activity.getPackageName());
        }
        bridge.invokeNamed(actionBar, "setBackButtonImage", backIcon);
        Object currentBackButton = bridge.invokeNamed(actionBar, "getBackButton");
        if (currentBackButton instanceof View) {
            View backView = (View) currentBackButton;
            if (usingFallbackBack) {
                backView.setRotation(-90f);
            }
            backView.setContentDescription(strings.get(activity, "Close"));
            backView.setOnClickListener(view -> {
                HostTheme.tapHaptic(view);
                dialog.dismiss();
            });
        }
        header.addView(actionBar, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout headerTrailing = new LinearLayout(activity);
        headerTrailing.setGravity(Gravity.CENTER_VERTICAL);
        // Hidden until timerStatus returns non-empty text. Tabular figures keep the width steady
        // as digits change, and it is skipped by accessibility because the timer button's
        // description carries the same value.
        timerRemaining = text("", 13, accent);
        timerRemaining.setTypeface(theme.bold());
        timerRemaining.setSingleLine(true);
        timerRemaining.setFontFeatureSettings("tnum");
        timerRemaining.setEllipsize(TextUtils.TruncateAt.END);
        timerRemaining.setMaxWidth(dp(124));
        timerRemaining.setPadding(dp(8), 0, dp(2), 0);
        timerRemaining.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        timerRemaining.setVisibility(View.GONE);
        timerRemaining.setOnClickListener(view -> {
            HostTheme.tapHaptic(view);
            player.openTimer(activity);
        });
        headerTrailing.addView(timerRemaining, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        timer = hostControls.action(theme.createTimerIcon(activity, Color.WHITE), "VideoSleepTimer",
                () -> player.openTimer(activity));
        headerTrailing.addView(timer, new LinearLayout.LayoutParams(dp(CONTROL_SIZE_DP), MATCH_PARENT));
        header.addView(headerTrailing, new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.END));
        // The initial orientation and size come from the display metrics and are stored as already
        // applied, so onMeasure only re-lays out when the measured area differs.
        boolean wideAtCreation = activity.getResources().getDisplayMetrics().widthPixels
                > activity.getResources().getDisplayMetrics().heightPixels;
        appliedWide = wideAtCreation;
        appliedWidthPx = activity.getResources().getDisplayMetrics().widthPixels;
        appliedHeightPx = activity.getResources().getDisplayMetrics().heightPixels;
        // The header is 48 dp in landscape and 54 dp in portrait; applyResponsiveLayout switches
        // it on rotation.
        body.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(wideAtCreation ? 48 : 54)));

        View divider = new View(activity);
        divider.setBackgroundColor(theme.alpha(surface, 35));
        body.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));

        ScrollView scroll = HostTheme.pullDownScrollView(activity);

        content = column();
        content.setPadding(dp(24), dp(wideAtCreation ? 10 : 20), dp(24), dp(wideAtCreation ? 4 : 12));
        content.setGravity(Gravity.TOP);
        cover = new FrameLayout(activity);
        cover.setBackground(theme.roundRect(activity, 12, coverColor));
        cover.setClipToOutline(true);
        // In portrait the artwork takes at most two fifths of the display height.
        int coverHeight = computeCoverHeight(wideAtCreation, activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels, dp(180), dp(110), dp(340));
        coverThumbnail = playlist.createThumbnail(activity, 12);
        // The placeholder draws over the thumbnail view while a cover loads; refresh toggles it
        // with setLoading.
        coverPlaceholder = new ThumbnailLoadingDrawable(coverThumbnail, surface, 28, bridge);
        playlist.prepareCover(coverThumbnail);
        cover.addView(coverThumbnail, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View coverStroke = new View(activity);
        // Hairline border drawn over the artwork.
        GradientDrawable coverStrokeBackground = theme.roundRect(activity, 12, Color.TRANSPARENT);
        // The stroke is half a dp wide, but never less than 1 px.
        coverStrokeBackground.setStroke(Math.max(1, dp(1) / 2), theme.alpha(primary, 22));
        coverStroke.setBackground(coverStrokeBackground);
        cover.addView(coverStroke, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Tapping the artwork or the link below the title both go through watch().
        cover.setOnClickListener(view -> {
            HostTheme.tapHaptic(view);
            watch();
        });
        cover.setContentDescription(strings.get(activity, "ListenVideoBack"));
        content.addView(cover, new LinearLayout.LayoutParams(MATCH_PARENT, coverHeight));

        title = text("", wideAtCreation ? 17 : 19, primary);
        title.setTypeface(theme.bold());
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleParams.topMargin = dp(wideAtCreation ? 8 : 18);
        content.addView(title, titleParams);
        TextView watch = text(strings.get(activity, "ListenVideoBack"), 15, accent);
        watch.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        watch.setTypeface(theme.bold());
        watch.setBackground(theme.rippleTransparent(activity, 6, theme.alpha(accent, 35)));
        watch.setOnClickListener(view -> {
            HostTheme.tapHaptic(view);
            watch();
        });
        LinearLayout.LayoutParams watchParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(36));
        watchParams.topMargin = dp(4);
        content.addView(watch, watchParams);
        scroll.addView(content);

        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        controls = column();
        controls.setPadding(dp(16), dp(wideAtCreation ? 4 : 10), dp(16), dp(wideAtCreation ? 6 : 22));
        // The seek bar is handed this page, whose onSeekPressed, dispatchSeekCancel and onSeekDrag
        // drive seek ownership.
        progress = hostControls.seekBar(this);
        // Tracks the press state of the seek bar and keeps parents from intercepting the drag.
        FrameLayout progressContainer = new FrameLayout(activity) {
            @Override public boolean dispatchTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                ViewParent parent = getParent();
                // On press, seek ownership is captured before the bar sees the event, and
                // ancestors such as the scroll view stop intercepting the drag.
                if (action == MotionEvent.ACTION_DOWN) {
                    onSeekPressed(true);
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                // A cancel is dispatched inside dispatchSeekCancel, so any seek callbacks it
                // triggers are suppressed and no seek is committed.
                boolean handled = action == MotionEvent.ACTION_CANCEL
                        ? dispatchSeekCancel(() -> super.dispatchTouchEvent(event))
                        : super.dispatchTouchEvent(event);
                // Releases the press on up or cancel, and also when the down event was not
                // consumed, since Android then delivers no further events for that gesture.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                        || (action == MotionEvent.ACTION_DOWN && !handled)) {
                    onSeekPressed(false);
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                }
                return handled;
            }
        };
        progressContainer.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(40)));
        controls.addView(progressContainer, new LinearLayout.LayoutParams(MATCH_PARENT, dp(40)));
        LinearLayout times = new LinearLayout(activity);
        times.setPadding(dp(16), 0, dp(16), 0);
        // Falls back to the surface colour when the host theme has no player_time colour.
        int time = theme.color("player_time", surface);
        elapsed = text("0:00", 13, time);
        total = text("0:00", 13, time);
        total.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        times.addView(elapsed, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        times.addView(total, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        controls.addView(times, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.CENTER);
        // Footer order from start to end: speed, previous, play, next, playlist; each control gets
        // an equal-width slot.
        addControl(hostControls.speed(player));
        previous = hostControls.skip(false, () -> skip(false));
        addControl(previous);
        play = hostControls.playButton(playIcon, player::toggle);
        addControl(play);
        next = hostControls.skip(true, () -> skip(true));
        addControl(next);
        addControl(hostControls.action("msg_list", "VideoPlaylist", this::showQueue));
        controls.addView(buttons, new LinearLayout.LayoutParams(MATCH_PARENT, dp(wideAtCreation ? 58 : 64)));
        body.addView(controls);

        // Installs the body as the sheet's custom view; without it the page cannot be shown.
        if (!VideoSleepTimerSheet.attachBottomSheetContent(bridge, dialog, body)) {
            throw new IllegalStateException("Host setCustomView unavailable");
        }
    }

    /**
     * Binds the open-animation delegate before showing, so its callback is not missed. It returns
     * early if the dialog did not actually show, then starts the refresh loop.
     */
    void show(Runnable layoutSettled) {
        boolean hasDelegate = bindOpenAnimationDelegate(layoutSettled);
        dialog.show();
        if (!dialog.isShowing()) return;
        if (layoutSettled != null) {
            // Run the caller's callback on the next animation frame.
            body.postOnAnimation(layoutSettled);
        }
        if (!hasDelegate) {
            // Without a delegate there is no open-animation event, so onOpened is posted right
            // after show().
            body.post(() -> onOpened(layoutSettled != null));
        }
        refresh();
    }

    /**
     * Looks for a one-argument setDelegate taking an interface and installs a Proxy whose
     * onOpenAnimationEnd posts onOpened. Returns false when no such setter exists.
     */
    private boolean bindOpenAnimationDelegate(Runnable layoutSettled) {
        // Without a delegate setter, show() runs onOpened itself after the sheet is shown.
        Method setDelegate = bridge.findMethod(dialog.getClass(), "setDelegate", 1,
                method -> method.getParameterTypes()[0].isInterface());
        if (setDelegate == null) {
            return false;
        }
        Class<?> delegateType = setDelegate.getParameterTypes()[0];
        bridge.invoke(dialog, setDelegate, Proxy.newProxyInstance(
                delegateType.getClassLoader(), new Class<?>[]{delegateType}, (proxy, method, arguments) -> {
                    // Object methods are answered directly so the host can compare, hash or print
                    // the proxy.
                    if ("equals".equals(method.getName())) return proxy == arguments[0];
                    if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                    if ("toString".equals(method.getName())) return "Listen video sheet delegate";
                    if ("onOpenAnimationEnd".equals(method.getName())) {
                        body.post(() -> onOpened(layoutSettled != null));
                    }
                    // Methods returning boolean answer true; every other method returns null.
                    return method.getReturnType() == boolean.class ? true : null;
                }));
        return true;
    }

    /**
     * Does nothing once the sheet has closed. When the caller supplied a layout callback, it also
     * asks the agent to load more items and preloads neighbours again if any arrived.
     */
    private void onOpened(boolean deferFirstLoad) {
        if (!dialog.isShowing()) return;
        opened = true;
        // Adjacent covers are preloaded once the sheet has opened.
        preloadAdjacentCovers();
        if (deferFirstLoad) {
            player.loadMore(more -> {
                if (more && dialog.isShowing()) preloadAdjacentCovers();
            });
        }
    }

    /**
     * Preloads the covers of the items on both sides of the current one.
     */
    private void preloadAdjacentCovers() {
        Object current = player.current();
        playlist.preloadCover(player.adjacent(current, false));
        playlist.preloadCover(player.adjacent(current, true));
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Ignores the request while one is in flight or nothing is displayed. On success it closes the
     * sheet without the closing animation; on failure it shows a toast and restarts polling.
     */
    private void watch() {
        Object item = displayed;
        if (openingVideo || item == null) return;
        cancelSeekReadback();
        openingVideo = true;
        player.watch(item, success -> {
            openingVideo = false;
            if (!dialog.isShowing()) return;
            if (success) {
                // Dismiss without the closing animation.
                bridge.invokeNamed(dialog, "skipDismissAnimation");
                dialog.dismiss();
            } else {
                Toast.makeText(activity, strings.get(activity, "VideoWatchOpenFailed"), Toast.LENGTH_SHORT).show();
                // refresh returned early without rescheduling while openingVideo was set, so
                // polling has to be restarted here.
                refresh();
            }
        });
    }

    /**
     * Polling loop. It reads the agent's state, applies only the values that differ from the
     * displayed* fields, and reschedules itself with an interval chosen from the play state.
     */
    private void refresh() {
        // Dropping the pending call first keeps at most one refresh queued, whichever way this
        // method was reached.
        main.removeCallbacks(update);
        if (!dialog.isShowing() || openingVideo) return;
        Object current = player.current();
        // Losing the current item closes the page.
        if (current == null) {
            dialog.dismiss();
            return;
        }
        boolean changed = !player.sameMessage(displayed, current);
        // Only replacing an item that was already shown is animated; the first bind is instant.
        boolean animateTrackChange = changed && displayed != null;
        if (changed) {
            // A seek lock belonging to another message no longer applies once the track changes.
            if (seekLockMessage != null && !player.sameMessage(seekLockMessage, current)) {
                seekLockMessage = null;
            }
            displayed = current;
            updateTrackTitle(playlist.title(activity, current), animateTrackChange);
            coverPlaceholder.setLoading(playlist.bindThumbnail(coverThumbnail, current, true, coverPlaceholder));
            // Keep the neighbouring covers preloaded once the sheet has opened.
            if (opened) preloadAdjacentCovers();
        }

        long duration = player.duration();
        long position = player.position();
        boolean downloading = player.isDownloading();
        // Logs when the downloading state flips, including on the first refresh.
        if (displayedDownloading == null || displayedDownloading != downloading) {
            logger.log("听视频状态：message=" + player.messageId(current) + ", downloading=" + downloading
                    + ", duration=" + duration + ", position=" + position, null);
            displayedDownloading = downloading;
        }
        // A download invalidates any pending seek display, so the real position is shown.
        if (downloading) seekLockMessage = null;
        progress.setEnabled(duration > 0L && !downloading);
        play.setEnabled(!downloading);
        play.setAlpha(downloading ? 0.32f : 1f);
        // Skipped while the user is dragging on this same message, so the drag preview in elapsed
        // is not overwritten.
        if (!player.sameMessage(seeking, current)) {
            position = resolveSeekAwarePosition(current, duration, position);
            // A position of 30000 ms in 120000 ms gives 0.25; positions past the end are clamped
            // to 1, and an unknown duration shows 0.
            float progressValue = duration > 0L ? Math.min(1f, position / (float) duration) : 0f;
            hostControls.updateProgress(progress, progressValue, animateTrackChange);
            elapsed.setText(time(position));
        }
        total.setText(time(duration));
        boolean pause = player.paused();
        // setPause receives the negation of paused. The cover shrinks to 0.94 while paused; state
        // changes after the first one are animated.
        if (displayedPaused == null || displayedPaused != pause) {
            boolean animatePlay = displayedPaused != null;
            if (playIcon != null) {
                bridge.invokeNamed(playIcon, "setPause", !pause, animatePlay);
            }
            animateCoverScale(pause, animatePlay);
            displayedPaused = pause;
            play.setContentDescription(strings.get(activity, pause ? "ListenVideoPlay" : "ListenVideoPause"));
        }
        float currentSpeed = player.speed();
        if (Float.compare(displayedSpeed, currentSpeed) != 0) {
            boolean animateSpeed = !Float.isNaN(displayedSpeed);
            displayedSpeed = currentSpeed;
            hostControls.updateSpeed(currentSpeed, animateSpeed);
        }
        // An empty status string means no timer is running.
        String timer = player.timerStatus(activity);
        if (!timer.equals(displayedTimer)) {
            boolean animateTimer = displayedTimer != null;
            displayedTimer = timer;
            updateTimerRemaining(timer, animateTimer);
        }
        boolean prev = player.canSkip(false);
        if (displayedCanPrev == null || displayedCanPrev != prev) {
            updateSkipAlpha(previous, prev, displayedCanPrev != null);
            displayedCanPrev = prev;
        }
        boolean nxt = player.canSkip(true);
        if (displayedCanNext == null || displayedCanNext != nxt) {
            updateSkipAlpha(next, nxt, displayedCanNext != null);
            displayedCanNext = nxt;
        }
        // Paused, downloading or an unknown duration use 350 ms; playing uses 80 ms.
        main.postDelayed(update, pause || downloading || duration <= 0L
                ? PAUSED_UPDATE_MS : PLAYING_UPDATE_MS);
    }

    /**
     * Returns the lock position only when the duration is known, the lock belongs to this message,
     * the deadline has not passed and the backend is off by more than the tolerance. Otherwise the
     * lock is cleared for good. With a lock at 60000, a backend value of 58000 shows 60000, while
     * 59900 clears the lock and shows 59900.
     */
    private long resolveSeekAwarePosition(Object current, long duration, long backendPosition) {
        if (duration > 0L && player.sameMessage(seekLockMessage, current)
                && SystemClock.elapsedRealtime() < seekLockUntilMs
                && Math.abs(backendPosition - seekLockPositionMs) > SEEK_TOLERANCE_MS) {
            return seekLockPositionMs;
        }
        seekLockMessage = null;
        return backendPosition;
    }

    private void updateTrackTitle(String value, boolean animate) {
        // Cancelling first keeps an interrupted fade from leaving partial alpha or offset behind.
        title.animate().cancel();
        if (!animate) {
            title.setAlpha(1f);
            title.setTranslationY(0f);
            title.setText(value);
            return;
        }
        // The new title fades in from 6 dp below.
        title.setAlpha(0f);
        title.setTranslationY(dp(6));
        title.setText(value);
        title.animate().alpha(1f).translationY(0f).setDuration(200L)
                .setInterpolator(HostTheme.easeOutQuint()).start();
    }

    private void animateCoverScale(boolean pause, boolean animate) {
        float target = pause ? 0.94f : 1f;
        cover.animate().cancel();
        if (!animate) {
            cover.setScaleX(target);
            cover.setScaleY(target);
            return;
        }
        cover.animate().scaleX(target).scaleY(target).setDuration(200L)
                .setInterpolator(HostTheme.easeOutQuint()).start();
    }

    /**
     * An empty value greys the timer icon and hides the label; a non-empty value tints the icon,
     * updates the label text and fades it in if it was hidden.
     */
    private void updateTimerRemaining(String value, boolean animate) {
        timerRemaining.animate().cancel();
        boolean active = !value.isEmpty();
        hostControls.setActionIconColor(timer, active ? accent : primary);
        timer.setContentDescription(active
                ? strings.format(activity, "ListenVideoTimerRemaining", value)
                : strings.get(activity, "VideoSleepTimer"));
        if (active) {
            // Text is set only when it differs, avoiding a relayout on each poll.
            if (!TextUtils.equals(timerRemaining.getText(), value)) timerRemaining.setText(value);
            if (timerRemaining.getVisibility() != View.VISIBLE) {
                if (!animate) {
                    timerRemaining.setAlpha(1f);
                    timerRemaining.setVisibility(View.VISIBLE);
                    return;
                }
                timerRemaining.setAlpha(0f);
                timerRemaining.setVisibility(View.VISIBLE);
                timerRemaining.animate().alpha(1f).setDuration(180L)
                        .setInterpolator(HostTheme.easeOutQuint()).start();
            } else {
                timerRemaining.setAlpha(1f);
            }
            return;
        }
        if (timerRemaining.getVisibility() == View.VISIBLE) {
            if (!animate) {
                timerRemaining.setVisibility(View.GONE);
                timerRemaining.setAlpha(1f);
                return;
            }
            timerRemaining.animate().alpha(0f).setDuration(150L)
                    .setInterpolator(HostTheme.easeOutQuint()).withEndAction(() -> {
                        // Do not hide a label that a rapid re-enabling change intentionally showed again.
                        if (Objects.equals(displayedTimer, "")) {
                            timerRemaining.setVisibility(View.GONE);
                            timerRemaining.setAlpha(1f);
                        }
                    }).start();
        }
    }

    /**
     * Disabled skip buttons are dimmed to 0.32 alpha; the change is animated except on the first
     * refresh.
     */
    private void updateSkipAlpha(View button, boolean enabled, boolean animate) {
        button.setEnabled(enabled);
        float alpha = enabled ? 1f : 0.32f;
        button.animate().cancel();
        if (animate) {
            button.animate().alpha(alpha).setDuration(180L)
                    .setInterpolator(HostTheme.easeOutQuint()).start();
        } else {
            button.setAlpha(alpha);
        }
    }

    /**
     * Called on dismiss, so no view animation keeps running after the sheet is gone.
     */
    private void cancelRunningAnimations() {
        title.animate().cancel();
        cover.animate().cancel();
        timerRemaining.animate().cancel();
        previous.animate().cancel();
        next.animate().cancel();
    }

    private void skip(boolean forward) {
        // A toast is shown only when the agent reports that it could not move to the neighbouring
        // item.
        if (!player.skip(forward)) {
            Toast.makeText(activity, strings.get(activity, "VideoPlaylistOpenFailed"), Toast.LENGTH_SHORT).show();
        }
    }

    private void showQueue() {
        // The queue sheet opens only while the agent has a current item.
        if (player.current() != null) playlist.show(activity, player);
    }

    /**
     * Press captures the current message and seek player. Release moves them into releasedSeek, so
     * a commit that arrives after release still targets the same owner, and requests a refresh.
     */
    void onSeekPressed(boolean dragging) {
        if (dispatchingSeekCancel) return;
        if (dragging && seeking == null) {
            // A new press cancels the readback of an earlier seek and discards any unreleased
            // owner.
            cancelSeekReadback();
            releasedSeek = null;
            seeking = player.current();
            seekingPlayer = player.seekPlayer();
        } else if (!dragging && seeking != null) {
            releasedSeek = new SeekOwner(seeking, seekingPlayer);
            seeking = null;
            seekingPlayer = null;
            requestRefresh();
        }
    }

    /**
     * Clears all seek ownership, then dispatches with the flag set. The finally block resets the
     * flag and requests a refresh even if the dispatch throws.
     */
    boolean dispatchSeekCancel(BooleanSupplier dispatch) {
        seeking = null;
        seekingPlayer = null;
        releasedSeek = null;
        dispatchingSeekCancel = true;
        try {
            return dispatch.getAsBoolean();
        } finally {
            dispatchingSeekCancel = false;
            requestRefresh();
        }
    }

    /**
     * Takes a bar value as a fraction. Without seekImmediately it only previews the target time in
     * elapsed; with it, the seek is committed and a readback is scheduled.
     */
    void onSeekDrag(boolean seekImmediately, float value) {
        if (dispatchingSeekCancel) return;
        // The owner is the active drag if there is one, otherwise the owner kept from the last
        // release.
        Object seekableMessage = seeking != null ? seeking : (releasedSeek == null ? null : releasedSeek.message);
        Object seekableOwnerPlayer = seeking != null ? seekingPlayer : (releasedSeek == null ? null : releasedSeek.player);
        // A commit clears ownership before any guard below, so refresh resumes updating progress
        // even if the seek is rejected.
        if (seekImmediately) {
            seeking = null;
            seekingPlayer = null;
            releasedSeek = null;
            requestRefresh();
        }
        Object current = player.current();
        Object ownerPlayer = player.seekPlayer();
        if (openingVideo || current == null || ownerPlayer == null || player.isDownloading()
                || !Float.isFinite(value)) {
            return;
        }
        // Rejects the seek if the track or the seek player changed since the press.
        if (seekableMessage != null && (!player.sameMessage(seekableMessage, current) || seekableOwnerPlayer != ownerPlayer)) {
            return;
        }
        long duration = player.duration();
        if (duration <= 0L) return;
        float fraction = Math.max(0f, Math.min(1f, value));
        // With a 200000 ms duration and a value of 0.3, the target is 60000 ms; a value of 1.2 is
        // clamped to 1 and gives 200000.
        long target = Math.round((double) duration * fraction);
        if (!seekImmediately) {
            elapsed.setText(time(target));
            return;
        }
        cancelSeekReadback();
        // The old lock is cleared before seeking so a failed seek leaves no stale position on
        // screen.
        seekLockMessage = null;
        if (!player.seek(current, fraction)) {
            showSeekFailure();
            return;
        }
        // Hold the target position on screen for a short while after the seek is issued.
        seekLockMessage = current;
        seekLockPositionMs = target;
        seekLockUntilMs = SystemClock.elapsedRealtime() + SEEK_LOCK_MS;
        pendingSeek = new SeekReadback(new SeekOwner(current, ownerPlayer), duration, target);
        // If the Handler refuses the post, no readback is tracked.
        if (!main.postDelayed(pendingSeek, SEEK_LOCK_MS)) {
            pendingSeek = null;
        }
        HostTheme.tickHaptic(progress);
    }

    private void showSeekFailure() {
        if (activity != null && dialog != null && dialog.isShowing()) {
            Toast.makeText(activity, strings.get(activity, "ListenVideoSeekFailed"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks after a seek that the player's head reached the target. It stops on success, on loss
     * of readability or after SEEK_READBACK_LIMIT mismatches, and re-issues the seek at most once.
     */
    private final class SeekReadback implements Runnable {
        private final SeekOwner owner;
        private final long duration;
        private final long target;
        private int checks;
        private boolean retried;
        /**
         * Time the seek was issued, used to widen the accepted range by the playback that has
         * happened since.
         */
        private long issuedAt = SystemClock.elapsedRealtime();

        SeekReadback(SeekOwner owner, long duration, long target) {
            this.owner = owner;
            this.duration = duration;
            this.target = target;
        }

        @Override public void run() {
            // A readback replaced or cancelled through pendingSeek exits without acting.
            if (pendingSeek != this) return;
            // Stop checking once the seek can no longer be read back for this owner.
            if (!player.canReadSeek(owner.message, owner.player, duration)) {
                pendingSeek = null;
                return;
            }
            long head = player.readSeekHead(owner.player);
            float playbackRate = player.speed();
            // The rate used for catch-up is at least 1, and a non-finite rate counts as 1.
            if (Float.isFinite(playbackRate)) playbackRate = Math.max(1f, playbackRate);
            else playbackRate = 1f;
            // At 1.5× speed, 900 ms after issue, catchUp is 1350, so a 60000 target accepts heads
            // from 59750 to 61600; while paused the upper bound stays at 60250.
            long catchUp = player.paused() ? 0L : (long) (Math.max(0L, SystemClock.elapsedRealtime() - issuedAt) * playbackRate);
            if (head >= 0L && head >= target - SEEK_TOLERANCE_MS && head <= target + SEEK_TOLERANCE_MS + catchUp) {
                pendingSeek = null;
                return;
            }
            if (++checks >= SEEK_READBACK_LIMIT) {
                failed();
                return;
            }
            // Re-issue the seek once when the player is ready but reports a different position.
            if (!retried && head >= 0 && player.isSeekPlayerReady(owner.player)) {
                retried = true;
                issuedAt = SystemClock.elapsedRealtime();
                if (!player.seekPlaybackHead(owner.message, owner.player, duration, target)) {
                    failed();
                    return;
                }
            }
            if (!main.postDelayed(this, SEEK_READBACK_INTERVAL_MS)) {
                failed();
            }
        }

        /**
         * Clears the lock so the next refresh shows the real position, and tells the user the seek
         * failed.
         */
        private void failed() {
            pendingSeek = null;
            seekLockMessage = null;
            showSeekFailure();
            requestRefresh();
        }
    }

    /**
     * Pairs a message with the seek player object, so a seek is tied to both and is rejected if
     * either changes.
     */
    private static final class SeekOwner {
        final Object message;
        final Object player;

        SeekOwner(Object message, Object player) {
            this.message = message;
            this.player = player;
        }
    }

    /**
     * Owner kept from the last release until a commit, a new press or a cancel.
     */
    private SeekOwner releasedSeek;
    /**
     * The readback currently allowed to act, or null.
     */
    private SeekReadback pendingSeek;

    /**
     * Nulls pendingSeek as well as removing the callback, so an instance already running sees it
     * has been superseded.
     */
    private void cancelSeekReadback() {
        SeekReadback readback = pendingSeek;
        pendingSeek = null;
        if (readback != null) main.removeCallbacks(readback);
    }

    /**
     * Replaces any pending refresh with one on the next loop turn instead of refreshing
     * synchronously.
     */
    private void requestRefresh() {
        main.removeCallbacks(update);
        main.post(update);
    }

    private void addControl(View control) {
        FrameLayout frame = new FrameLayout(activity);
        int size = dp(CONTROL_SIZE_DP);
        frame.addView(control, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        // Zero width with weight 1 gives every slot an equal share of the row.
        buttons.addView(frame, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
    }

    private TextView text(String value, int sp, int color) {
        TextView result = new TextView(activity);
        result.setText(value);
        result.setTextSize(sp);
        result.setTextColor(color);
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private int dp(int value) {
        return theme.dp(activity, value);
    }

    static String time(long milliseconds) {
        return HostStrings.formatDurationClock(milliseconds);
    }

    /**
     * Orientation and size last applied by applyResponsiveLayout, first set from the display
     * metrics in the constructor.
     */
    private boolean appliedWide;
    private int appliedWidthPx;
    private int appliedHeightPx;

    /**
     * Called from onMeasure before the children are measured. The cover height is updated on every
     * size change; header height, paddings, title size and margin, and button row height change
     * only when the orientation flips.
     */
    private void applyResponsiveLayout(boolean wide, int widthPx, int heightPx) {
        boolean orientationChanged = wide != appliedWide;
        appliedWide = wide;
        appliedWidthPx = widthPx;
        appliedHeightPx = heightPx;
        // Returns after recording the size if any of these views is not yet assigned.
        if (header == null || content == null || controls == null || buttons == null) return;
        setHeightIfChanged(cover.getLayoutParams(),
                computeCoverHeight(wide, widthPx, heightPx, dp(180), dp(110), dp(340)));
        if (orientationChanged) {
            setHeightIfChanged(header.getLayoutParams(), dp(wide ? 48 : 54));
            content.setPadding(dp(24), dp(wide ? 10 : 20), dp(24), dp(wide ? 4 : 12));
            title.setTextSize(wide ? 17f : 19f);
            ViewGroup.LayoutParams titleParams = title.getLayoutParams();
            if (titleParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) titleParams).topMargin = dp(wide ? 8 : 18);
            }
            controls.setPadding(dp(16), dp(wide ? 4 : 10), dp(16), dp(wide ? 6 : 22));
            setHeightIfChanged(buttons.getLayoutParams(), dp(wide ? 58 : 64));
        }
    }

    /**
     * Writes only on a real change and ignores null params.
     */
    private static void setHeightIfChanged(ViewGroup.LayoutParams params, int height) {
        if (params != null && params.height != height) {
            params.height = height;
        }
    }

    /**
     * Measured height plus the top and bottom margins; the header, divider, scroll and footer are
     * summed this way in onMeasure.
     */
    private static int childHeightWithMargins(View child) {
        return child.getMeasuredHeight() + verticalMargins(child);
    }

    private static int verticalMargins(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) return 0;
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
        return margins.topMargin + margins.bottomMargin;
    }

    /**
     * GONE children are skipped; the result is the widest visible child including its horizontal
     * margins.
     */
    private static int maxChildWidthWithMargins(ViewGroup parent) {
        int width = 0;
        for (int index = 0, count = parent.getChildCount(); index < count; index++) {
            View child = parent.getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int horizontalMargins = 0;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                horizontalMargins = margins.leftMargin + margins.rightMargin;
            }
            width = Math.max(width, child.getMeasuredWidth() + horizontalMargins);
        }
        return width;
    }

    /**
     * Landscape uses a third of the height, bounded between the minimum and desired values: a
     * height of 900 px with bounds 110 and 180 gives 180. Portrait takes the smaller of two thirds
     * of the width and two fifths of the height, capped at the maximum.
     */
    static int computeCoverHeight(boolean wide, int widthPx, int heightPx,
                                  int desiredWideCover, int minimumWideCover, int maximumPortraitCover) {
        return wide
                ? Math.min(desiredWideCover, Math.max(minimumWideCover, heightPx / 3))
                : Math.min(maximumPortraitCover, Math.min(widthPx * 2 / 3, heightPx * 2 / 5));
    }

    /**
     * A natural height above the maximum is cut to it. In portrait it may be raised so the whole
     * sheet reaches the portrait minimum: with natural 500, maximum 1336, fixed 600 and a minimum
     * of 1680, the result is max(500, min(1336, 1080)) = 1080.
     */
    static int resolveScrollHeight(int naturalHeight, int maximumHeight, int fixedHeight,
                                   int windowHeight, int visibleHeight, int portraitMinimumHeight,
                                   boolean wide) {
        if (naturalHeight > maximumHeight) return maximumHeight;
        if (!wide) {
            int portraitMinimum = sheetPortraitMinHeight(windowHeight, visibleHeight, portraitMinimumHeight);
            if (portraitMinimum > fixedHeight) {
                naturalHeight = Math.max(naturalHeight,
                        Math.min(maximumHeight, portraitMinimum - fixedHeight));
            }
        }
        return naturalHeight;
    }

    /**
     * A non-positive parent height gives the compact height. Otherwise the result is the parent
     * height minus the top gap, but never below min(parent, compact): parent 300, gap 64 and
     * compact 240 give 240.
     */
    static int sheetMaxHeight(int parentHeight, int topGap, int compactHeight) {
        if (parentHeight <= 0) return compactHeight;
        return Math.max(Math.min(parentHeight, compactHeight),
                parentHeight - Math.max(0, topGap));
    }

    /**
     * Zero when either height is unknown. Otherwise it is 84% of the parent, at least the
     * requested height, and capped at visible: parent 2000, visible 1936 and requested 560 give
     * 1680.
     */
    static int sheetPortraitMinHeight(int parentHeight, int visibleHeight, int requestedHeight) {
        return parentHeight <= 0 || visibleHeight <= 0 ? 0
                : Math.min(visibleHeight, Math.max(requestedHeight, Math.round(parentHeight * 0.84f)));
    }
}
