/*
 * Runs a "listen to video" mode in which a video chosen in the photo viewer keeps playing in the
 * background. It also runs a page of controls for that playback. start seeds a queue of eligible
 * videos from the same conversation, keyed by message id. Later merges add ids from the host
 * playlist and from shared-media pages. Those pages are fetched toward older and newer ids through
 * two cursors. The page reads this queue and calls select, skip, toggle, seek, speed and timer
 * methods, which all check current() first. origin marks a live session, and mediaGeneration makes
 * stale page responses be ignored after a reset.
 */
package com.lanvavo.nagramx.videotimer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

final class ListenVideoAgent {
    /**
     * Passed to the host menu when the item is added; clicks are handled by the listener set on
     * the returned view, not through this id.
     */
    private static final int MENU_ID = 1314412118;

    private final HostProfile host;
    private final HostBridge bridge;
    private final MediaControllerAgent media;
    private final VideoBackgroundSession session;
    private final HostTheme theme;
    private final HostStrings strings;
    private final PhotoViewerAgent photo;
    private final PlayerUiAgent playerUi;
    private final HostBridge.Logger logger;
    private final SharedVideoMedia sharedMedia;
    private final Method nativeActive;
    private final Method getSpeed;
    private final Method setSpeed;
    /**
     * Ascending by message id; queue() reverses it and adjacent walks it, so higher ids are
     * treated as the next videos.
     */
    private final TreeMap<Integer, Object> videos = new TreeMap<>();
    /**
     * Ids whose switch failed; adjacent skips them until start or endSession clears the set, or a
     * later select of the id succeeds.
     */
    private final Set<Integer> failedVideos = new HashSet<>();
    /**
     * Cached result of queue(), rebuilt only while queueDirty is set, so repeated reads return the
     * same instance.
     */
    private List<Object> queueSnapshot = Collections.emptyList();
    private boolean queueDirty = true;
    /**
     * Pages toward lower ids by sending its offset as maxId.
     */
    private final PageCursor olderMedia = new PageCursor(false);
    /**
     * Pages toward higher ids by sending its offset as minId; with offset 0 it starts out ended.
     */
    private final PageCursor newerMedia = new PageCursor(true);
    /**
     * Callers waiting on the load in progress; finishMediaLoad answers each of them with the same
     * result.
     */
    private final List<Consumer<Boolean>> mediaCallbacks = new ArrayList<>();
    private final List<Runnable> queueChangedListeners = new ArrayList<>();

    /**
     * Message that started the session; null means no session, which makes owns, current, merge
     * and canLoadMore refuse everything.
     */
    private Object origin;
    /**
     * Non-null only while closeSourceViewer runs closePhoto, so isClosingViewer can report that
     * close as coming from this agent.
     */
    private Object closingViewer;
    private ListenVideoPage page;
    /**
     * Bumped on each reset; page responses that captured an older value are dropped by
     * ownsMediaLoad.
     */
    private long mediaGeneration;
    /**
     * Thread id taken from the viewer's topicId field (0 when it is not a Number) and sent with
     * every page request.
     */
    private long topic;
    private boolean loadingMedia;
    /**
     * Identity and size of the host playlist at the last merge, used to skip merging an unchanged
     * list.
     */
    private List<?> observedHostPlaylist;
    private int observedHostPlaylistSize;

    /**
     * Resolves the optional controller methods once; canSetSpeed treats a null getter or setter as
     * unsupported, and current falls back to the session flag when nativeActive is null.
     */
    ListenVideoAgent(HostProfile host, MediaControllerAgent media, VideoBackgroundSession session, HostTheme theme,
                     HostStrings strings, PhotoViewerAgent photo, PlayerUiAgent playerUi,
                     HostBridge.Logger logger) {
        this.host = host;
        this.bridge = host.bridge;
        this.media = media;
        this.session = session;
        this.theme = theme;
        this.strings = strings;
        this.photo = photo;
        this.playerUi = playerUi;
        this.logger = logger;
        this.sharedMedia = new SharedVideoMedia(host.bridge);
        Class<?> clazz = host.mediaControllerClass;
        this.nativeActive = bridge.findMethod(clazz, "isVideoBackgroundPlayback", 0);
        // Accepts only a one-argument getter that takes a boolean and returns a float.
        this.getSpeed = bridge.findMethod(clazz, "getPlaybackSpeed", 1,
                m -> m.getParameterTypes()[0] == boolean.class && m.getReturnType() == float.class);
        // Either argument order is accepted here; setSpeed checks the first parameter type to pass
        // its arguments in the matching order.
        this.setSpeed = bridge.findMethod(clazz, "setPlaybackSpeed", 2,
                m -> {
                    Class<?>[] p = m.getParameterTypes();
                    return p[0] == boolean.class && p[1] == float.class || p[0] == float.class && p[1] == boolean.class;
                });
    }

    /**
     * Returns null when the host menu does not return a View; otherwise it styles the item and on
     * click closes the submenu and starts the mode, showing a toast if start returns false.
     */
    View addMenuItem(Object viewer, Activity activity, Object menu) {
        final String title = strings.get(activity, "ListenVideo");
        Object raw = bridge.invoke(menu, host.photo.addVideoMenuItem, MENU_ID, 0, title);
        if (!(raw instanceof View)) {
            logger.log("PhotoViewer 听视频菜单添加失败", null);
            return null;
        }
        View item = (View) raw;
        // Supplies the generated listen icon together with a lookup of the host's msg_media
        // drawable id.
        HostListenControls.applyMenuIcon(bridge, item, title, ListenVideoIcons.listen(activity, 0xfffafafa),
                () -> activity.getResources().getIdentifier("msg_media", "drawable", activity.getPackageName()));
        bridge.invokeNamed(item, "setColors", 0xfffafafa, 0xfffafafa);
        bridge.invokeNamed(item, "setSelectorColor", 0x0fffffff);
        item.setOnClickListener(v -> {
            bridge.invokeNamed(menu, "closeSubMenu");
            if (!start(viewer, activity)) photo.toast(activity, strings.get(activity, "ListenVideoFailed"));
        });
        return item;
    }

    /**
     * Returns false without changing session state when the message is ineligible or the viewer
     * has no player. Otherwise one of two preconditions must hold. With the complete native timer
     * UI, the viewer's native background start must return TRUE. Without it, preservePlayerOnClose
     * must succeed and the controller must already be playing this message with the viewer's
     * player gone.
     */
    private boolean start(Object viewer, Activity activity) {
        Object selected = host.messageOf(viewer);
        if (!eligible(selected) || host.playerOf(viewer) == null) return false;
        List<Object> seeds = photo.videoPlaylistOf(viewer, selected);
        if (host.hasCompleteNativeTimerUi()) {
            // Read before the native start so the viewer's earlier playing state is still known
            // afterwards.
            Object wasPlaying = bridge.invoke(host.playerOf(viewer), host.player.isPlaying);
            if (!Boolean.TRUE.equals(bridge.invoke(viewer, host.photo.nativeBackgroundStart, 0, 0))) return false;
            session.markBackgroundActive(true);
            // Keep the paused state the viewer had before background playback started.
            if (Boolean.FALSE.equals(wasPlaying)) media.pausePlayback();
        } else if (!photo.preservePlayerOnClose(viewer, seeds)
                || !sameMessage(selected, media.playingMessage()) || host.playerOf(viewer) != null) {
            return false;
        }
        // origin is cleared during the reset, so pending load callbacks run while no session is
        // set; it then becomes the new selection.
        origin = null;
        videoLoadingReset(viewer);
        origin = selected;
        videos.clear();
        failedVideos.clear();
        merge(seeds);
        // put, not putIfAbsent, so the selected message object is in the queue even if a seed with
        // the same id was merged first.
        videos.put(host.messageIdOf(selected), selected);
        queueDirty = true;
        List<Object> queue = queue();
        // Seeded after the queue holds its ids, because the cursors start from the lowest positive
        // id in it.
        seedMediaCursors();
        if (host.canManagePlaylist()) media.applyPlaylist(media.controller(), queue, selected);
        notifyQueueChanged();
        logger.log("听视频初始队列：size=" + queue.size() + ", cursor=" + olderMedia.offset
                + ", target=" + host.messageIdOf(selected), null);
        // Closing the source viewer is deferred to the page's dismiss callback; if the page fails
        // to open, the viewer is closed here and start reports failure.
        if (open(activity, () -> closeSourceViewer(viewer, selected))) {
            return true;
        }
        closeSourceViewer(viewer, selected);
        return false;
    }

    private void closeSourceViewer(Object viewer, Object message) {
        // Only close the viewer while it still shows the same message.
        if (!sameMessage(message, host.messageOf(viewer))) return;
        closingViewer = viewer;
        try {
            bridge.invoke(viewer, host.photo.closePhoto, false, true);
        } finally {
            closingViewer = null;
        }
    }

    /**
     * Bumping the generation first makes any in-flight page response ignore itself. Older resets
     * to offset 0 and stays open, while newer resets to ended. finishMediaLoad then answers
     * waiting callbacks with false.
     */
    private void videoLoadingReset(Object viewer) {
        mediaGeneration++;
        sharedMedia.clear();
        Object field = bridge.getField(viewer, "topicId");
        topic = field instanceof Number ? ((Number) field).longValue() : 0L;
        olderMedia.reset(0);
        newerMedia.reset(0);
        observedHostPlaylist = null;
        queueDirty = true;
        finishMediaLoad(false);
    }

    void endSession() {
        origin = null;
        videos.clear();
        failedVideos.clear();
        videoLoadingReset(null);
    }

    boolean isClosingViewer(Object viewer) { return closingViewer == viewer; }
    boolean owns(Object message) { return origin != null && sameConversation(origin, message) && videos.containsKey(host.messageIdOf(message)); }

    /**
     * Only opens for a View mini player that is not in location mode, uses the audio-player style,
     * and has a current video; no dismiss action is passed.
     */
    boolean openFromMiniPlayer(Object miniPlayer) {
        if (!(miniPlayer instanceof View) || current() == null
                || Boolean.TRUE.equals(bridge.getField(miniPlayer, host.playerUi.isLocationField))) return false;
        Object style = bridge.getField(miniPlayer, host.playerUi.currentStyleField);
        if (!(style instanceof Number) || ((Number) style).intValue() != host.playerUi.styleAudioPlayer) return false;
        Context context = ((View) miniPlayer).getContext();
        // Unwraps ContextWrapper layers until an Activity is found; the break stops the loop when
        // a wrapper returns itself as its base.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return context instanceof Activity && open((Activity) context, null);
    }

    private boolean open(Activity activity, Runnable dismiss) {
        if (activity.isFinishing() || activity.isDestroyed() || current() == null) return false;
        // A page already showing counts as success, and no second page is created.
        if (page != null && page.isShowing()) return true;
        try {
            page = new ListenVideoPage(activity, this, host, theme, strings, logger);
            page.show(dismiss);
            // Success means the page is still showing after show returns; a RuntimeException is
            // logged, page is cleared and false is returned.
            return page.isShowing();
        } catch (RuntimeException error) {
            page = null;
            logger.log("打开听视频页面失败", error);
            return false;
        }
    }

    /**
     * Returns the controller's playing message only while playback is active or downloading, and
     * only if it is a video in origin's conversation; otherwise null.
     */
    Object current() {
        Object message = media.playingMessage();
        boolean active = nativeActive == null
                ? session.isBackgroundActive()
                : Boolean.TRUE.equals(bridge.invoke(media.controller(), nativeActive));
        // A video that is still downloading counts as current as well.
        boolean downloading = media.isDownloading();
        if (!active && !downloading) return null;
        return origin != null && sameConversation(origin, message) && host.isVideoMessage(message) ? message : null;
    }

    /**
     * Cleared only for the page that is registered, so a stale page closing cannot drop a newer
     * one.
     */
    void pageClosed(ListenVideoPage closed) { if (page == closed) page = null; }

    void addQueueChangedListener(Runnable listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !queueChangedListeners.contains(listener)) queueChangedListeners.add(listener);
    }

    void removeQueueChangedListener(Runnable listener) { queueChangedListeners.remove(listener); }

    private void notifyQueueChanged() {
        // Iterates a copy so listeners can add or remove listeners while being notified; a
        // throwing listener is logged and the rest still run.
        for (Runnable listener : new ArrayList<>(queueChangedListeners)) {
            try {
                listener.run();
            } catch (Throwable error) {
                logger.log("队列变更监听失败", error);
            }
        }
    }

    private void mergeHostPlaylist() {
        if (origin == null) return;
        // Merge the controller's playlist only when the list or its size changed since the last merge.
        Object playlist = bridge.getField(media.controller(), host.media.playlistField);
        // A non-list value resets the observed list, so the next list found is merged in full.
        if (!(playlist instanceof List<?>)) {
            observedHostPlaylist = null;
            return;
        }
        List<?> list = (List<?>) playlist;
        int size = list.size();
        if (list != observedHostPlaylist || size != observedHostPlaylistSize) {
            merge(list);
            observedHostPlaylist = list;
            observedHostPlaylistSize = size;
        }
    }

    /**
     * Clearing the observed list forces a merge even if the same list instance and size are seen
     * again.
     */
    void onHostPlaylistChanged() {
        if (origin == null) return;
        observedHostPlaylist = null;
        mergeHostPlaylist();
        // Listeners are notified only while the queue is dirty, for example after the merge added
        // an id.
        if (queueDirty) notifyQueueChanged();
    }

    List<Object> queue() {
        mergeHostPlaylist();
        if (queueDirty) {
            // Newest first: ids 5, 9 and 12 give the snapshot order 12, 9, 5.
            queueSnapshot = Collections.unmodifiableList(new ArrayList<>(videos.descendingMap().values()));
            queueDirty = false;
        }
        return queueSnapshot;
    }

    /**
     * Skips other conversations, ineligible messages and id 0; with origin null nothing matches.
     * putIfAbsent keeps the first object seen for an id and marks the queue dirty only on
     * insertion.
     */
    private void merge(List<?> messages) {
        for (Object message : messages) {
            if (sameConversation(origin, message) && eligible(message)) {
                int id = host.messageIdOf(message);
                if (id != 0 && videos.putIfAbsent(id, message) == null) queueDirty = true;
            }
        }
    }

    /**
     * Hidden sensitive and secret media are rejected along with non-video messages.
     */
    private boolean eligible(Object message) {
        if (!host.isVideoMessage(message)
                || Boolean.TRUE.equals(bridge.invoke(message, host.message.isHiddenSensitive))
                || Boolean.TRUE.equals(bridge.invoke(message, host.message.isSecretMedia))) return false;
        // Expiring media is excluded, whichever TTL field marks it.
        Object owner = bridge.getField(message, host.message.messageOwnerField);
        Object media = bridge.getField(owner, "media");
        Object mediaTtl = bridge.getField(media, "ttl_seconds");
        Object messageTtl = bridge.getField(owner, "ttl");
        return !(mediaTtl instanceof Number && ((Number) mediaTtl).intValue() > 0)
                && !(messageTtl instanceof Number && ((Number) messageTtl).intValue() > 0);
    }

    void seedMediaCursors() {
        // ceilingKey(1) skips ids of 0 or below; when no positive id exists, 0 is used, which
        // leaves the newer cursor ended.
        Integer id = videos.ceilingKey(1);
        int initial = id == null ? 0 : id;
        // Both cursors start at the lowest positive message id in the queue.
        olderMedia.reset(initial);
        newerMedia.reset(initial);
    }
    /**
     * True only while a session exists, at least one cursor is open, and the shared-media source
     * is available.
     */
    boolean canLoadMore() { return origin != null && (!olderMedia.end || !newerMedia.end) && sharedMedia.available(); }
    boolean isLoadingMedia() { return loadingMedia; }

    /**
     * The callback is queued before the in-progress check, so a caller arriving during a load gets
     * that load's result. Older is fetched first, then newer unless it has ended. The combined
     * result is olderChanged || newerChanged: for example, true and false give true.
     */
    void loadMore(Consumer<Boolean> callback) {
        if (!canLoadMore() || current() == null) {
            if (callback != null) callback.accept(false);
            return;
        }
        Object account = bridge.getField(origin, host.message.currentAccountField);
        if (!(account instanceof Number)) {
            if (callback != null) callback.accept(false);
            return;
        }
        if (callback != null) mediaCallbacks.add(callback);
        if (loadingMedia) return;
        loadingMedia = true;
        // Captured so responses are ignored if a reset happens before they arrive.
        long generation = mediaGeneration;
        int currentAccount = ((Number) account).intValue();
        long dialogId = host.dialogIdOf(origin);
        logger.log("听视频加载更多：older=" + olderMedia.offset + ", newer="
                + newerMedia.offset + ", queue=" + videos.size(), null);
        if (olderMedia.end) {
            requestPage(generation, currentAccount, dialogId, newerMedia, false, this::finishMediaLoad);
            return;
        }
        requestPage(generation, currentAccount, dialogId, olderMedia, false, olderChanged -> {
            if (newerMedia.end) finishMediaLoad(olderChanged);
            else requestPage(generation, currentAccount, dialogId, newerMedia, false,
                    newerChanged -> finishMediaLoad(olderChanged || newerChanged));
        });
    }

    /**
     * An older cursor at 500 requests maxId=500, minId=0; a newer cursor at 500 requests maxId=0,
     * minId=500.
     */
    private void requestPage(long generation, int currentAccount, long dialogId, PageCursor cursor,
                             boolean retried, Consumer<Boolean> callback) {
        int offset = cursor.offset;
        int maxId = cursor.newer ? 0 : offset;
        int minId = cursor.newer ? offset : 0;
        boolean accepted = sharedMedia.load(currentAccount, dialogId, topic, maxId, minId,
                retried, (messages, end) -> {
                    // Drops responses from a reset or finished load; a null list reports failure
                    // without moving the cursor.
                    if (!ownsMediaLoad(generation)) return;
                    if (messages == null) {
                        callback.accept(false);
                        return;
                    }
                    int next = offset;
                    // For example, an older cursor at 500 that receives ids 480 and 470 moves to
                    // 470.
                    for (Object message : messages) next = cursor.advance(next, host.messageIdOf(message));
                    cursor.offset = next;
                    cursor.end = end;
                    merge(messages);
                    logger.log("听视频分页结果：newer=" + cursor.newer + ", items="
                            + messages.size() + ", end=" + end + ", cursor="
                            + next + ", queue=" + videos.size(), null);
                    Object playing = current();
                    if (playing != null && host.canManagePlaylist()) {
                        media.applyPlaylist(media.controller(), queue(), playing);
                    }
                    notifyQueueChanged();
                    // Checked again because the playlist update and listeners above may have reset
                    // loading.
                    if (!ownsMediaLoad(generation)) return;
                    // A page that neither ended nor moved the cursor is retried once with retried
                    // set; a second such page reports false.
                    if (!end && next == offset) {
                        if (!retried) {
                            requestPage(generation, currentAccount, dialogId, cursor, true, callback);
                        } else {
                            callback.accept(false);
                        }
                    } else {
                        callback.accept(true);
                    }
                });
        // A request the source refuses is reported as failure at once, but only while this load is
        // still current.
        if (!accepted && ownsMediaLoad(generation)) callback.accept(false);
    }

    private boolean ownsMediaLoad(long generation) { return loadingMedia && generation == mediaGeneration; }

    /**
     * Callbacks are copied and the list cleared before running, so a callback that calls loadMore
     * registers for the next load.
     */
    private void finishMediaLoad(boolean changed) {
        loadingMedia = false;
        List<Consumer<Boolean>> callbacks = new ArrayList<>(mediaCallbacks);
        mediaCallbacks.clear();
        for (Consumer<Boolean> callback : callbacks) callback.accept(changed);
    }

    private static final class PageCursor {
        final boolean newer;
        int offset;
        boolean end;

        PageCursor(boolean newer) {
            this.newer = newer;
            reset(0);
        }

        void reset(int offset) {
            this.offset = offset;
            // A newer cursor with offset 0 has no base to page from, so it counts as ended; an
            // older cursor never starts ended.
            end = newer && offset == 0;
        }

        /**
         * Non-positive ids leave the cursor unchanged. Newer keeps the largest id seen; older
         * keeps the smallest, with 0 meaning unset: for example, 0 and id 470 give 470.
         */
        int advance(int current, int id) {
            if (id <= 0) return current;
            if (newer) return Math.max(current, id);
            return current == 0 ? id : Math.min(current, id);
        }
    }

    int messageId(Object message) { return host.messageIdOf(message); }
    /**
     * False when a is null; otherwise it needs identity, or the same conversation together with
     * the same message id.
     */
    boolean sameMessage(Object a, Object b) { return a != null && (a == b || (sameConversation(a, b) && host.messageIdOf(a) == host.messageIdOf(b))); }

    /**
     * Needs a non-zero dialog id equal on both messages and a non-null account field equal on
     * both.
     */
    private boolean sameConversation(Object a, Object b) {
        if (a == null || b == null) return false;
        if (a == b) return true;
        long dialog = host.dialogIdOf(a);
        Object account = bridge.getField(a, host.message.currentAccountField);
        return dialog != 0 && dialog == host.dialogIdOf(b)
                && account != null && account.equals(bridge.getField(b, host.message.currentAccountField));
    }

    /**
     * Only switches within the current video's conversation to an eligible message; selecting the
     * one already playing returns true. Success needs the play call accepted, the target reported
     * as current, and a media session. Any other outcome records the id in failedVideos so
     * skipping passes over it.
     */
    boolean select(Object message) {
        Object oldPlaying = current();
        if (!sameConversation(oldPlaying, message) || !eligible(message)) return false;
        if (sameMessage(oldPlaying, message)) return true;
        // Saved before the switch so a failed switch can restore the old video's position and
        // pause state.
        long position = media.positionMs();
        boolean paused = media.isPaused();
        boolean accepted = media.play(message);
        if (accepted && sameMessage(message, current()) && media.hasSession()) {
            failedVideos.remove(host.messageIdOf(message));
            notifyQueueChanged();
            return true;
        }
        failedVideos.add(host.messageIdOf(message));
        Object activeAfter = media.playingMessage();
        logger.log("听视频切换未建立播放会话：target=" + host.messageIdOf(message)
                + ", playing=" + host.messageIdOf(activeAfter) + ", accepted=" + accepted, null);
        // The switch failed: keep the background session if the old video still plays,
        // otherwise restore the old video at its previous position and pause state.
        if (origin != null && session.isActive() && sameMessage(activeAfter, oldPlaying) && media.hasSession()) {
            session.markBackgroundActive(true);
        } else if (origin != null && session.isActive() && (activeAfter == null || sameMessage(activeAfter, message))) {
            media.seedProgress(oldPlaying, position);
            if (media.play(oldPlaying) && sameMessage(oldPlaying, current())) {
                if (paused) {
                    media.pausePlayback();
                }
            } else {
                logger.log("听视频恢复原视频失败：message=" + host.messageIdOf(oldPlaying), null);
            }
        }
        notifyQueueChanged();
        return false;
    }

    boolean canSkip(boolean next) { return adjacent(current(), next) != null; }

    /**
     * next picks the nearest higher id, which is earlier in the newest-first queue. With ids 5, 9
     * and 12, and 9 failed, base 5 with next gives 12.
     */
    Object adjacent(Object base, boolean next) {
        if (base == null) return null;
        Map.Entry<Integer, Object> entry = next
                ? videos.higherEntry(host.messageIdOf(base))
                : videos.lowerEntry(host.messageIdOf(base));
        while (entry != null && failedVideos.contains(entry.getKey())) {
            int id = entry.getKey();
            entry = next ? videos.higherEntry(id) : videos.lowerEntry(id);
        }
        return entry == null ? null : entry.getValue();
    }

    boolean skip(boolean next) { Object target = adjacent(current(), next); return target != null && select(target); }

    boolean paused() { return media.isPaused(); }
    boolean isDownloading() { return media.isDownloading(); }
    void toggle() {
        Object message = current();
        if (message == null || isDownloading()) return;
        // Does nothing while downloading; resuming goes through media.play for the current
        // message.
        if (paused()) media.play(message); else media.pausePlayback();
    }

    long position() { return media.positionMs(); }
    long duration() {
        return media.durationMs();
    }
    Object seekPlayer() { return media.activePlayer(); }
    boolean canReadSeek(Object message, Object player, long reportedDuration) {
        return sameMessage(message, current()) && !isDownloading()
                && media.hasSeekTimeline(player, reportedDuration);
    }
    long readSeekHead(Object player) { return media.readSeekPlaybackHead(player); }
    boolean isSeekPlayerReady(Object captured) {
        return captured != null && seekPlayer() == captured && host.playbackStateOf(captured) == 3;
    }
    boolean seekPlaybackHead(Object message, Object player, long duration, long head) {
        return canReadSeek(message, player, duration) && media.seekPlaybackHead(player, duration, head);
    }
    boolean seek(Object message, float progress) {
        // Seeking is unavailable while the video is still downloading.
        return sameMessage(message, current()) && !isDownloading() && media.seek(message, progress);
    }
    /**
     * Speed control is available only when both getter and setter were resolved in the
     * constructor.
     */
    boolean canSetSpeed() { return getSpeed != null && setSpeed != null; }

    float speed() {
        Object value = bridge.invoke(media.controller(), getSpeed, false);
        // Falls back to 1 when the getter returns no Number.
        return value instanceof Number ? ((Number) value).floatValue() : 1f;
    }

    void setSpeed(float speed) {
        if (current() == null || setSpeed == null) return;
        if (setSpeed.getParameterTypes()[0] == float.class) bridge.invoke(media.controller(), setSpeed, speed, false);
        else bridge.invoke(media.controller(), setSpeed, false, speed);
    }

    /**
     * Without the complete native timer UI, the session's after-current mode shows its text;
     * other modes show the session's formatted remaining time.
     */
    String timerStatus(Context context) {
        if (!host.hasCompleteNativeTimerUi()) {
            return session.getMode() == VideoBackgroundSession.MODE_AFTER_CURRENT
                    ? strings.get(context, "ListenVideoTimerAfterCurrent")
                    : session.getFormattedRemainingTime();
        }
        Object controller = media.controller();
        Object mode = bridge.invokeNamed(controller, "getVideoSleepTimerMode");
        // Native after-current mode shows its label; any mode other than the duration mode gives
        // an empty string.
        if (Integer.valueOf(host.media.timerAfterCurrentMode).equals(mode)) {
            return strings.get(context, "ListenVideoTimerAfterCurrent");
        }
        if (!Integer.valueOf(host.media.timerDurationMode).equals(mode)) return "";
        Object remaining = bridge.invokeNamed(controller, "getVideoSleepTimerRemainingMs");
        if (!(remaining instanceof Number)) return "";
        // Round the remaining time up to whole seconds.
        return ListenVideoPage.time(Math.max(0L, ((Number) remaining).longValue() + 999L));
    }

    void openTimer(Activity activity) {
        if (current() == null) return;
        Object controller = media.controller();
        boolean nativeTimer = host.hasCompleteNativeTimerUi();
        // For the native timer, the session snapshot is replaced with state read from the
        // controller, and a non-zero mode counts as armed.
        TimerState state = session.snapshot();
        if (nativeTimer) {
            Object mode = bridge.invokeNamed(controller, "getVideoSleepTimerMode");
            Object remaining = bridge.invokeNamed(controller, "getVideoSleepTimerRemainingMs");
            int currentMode = mode instanceof Number ? ((Number) mode).intValue() : 0;
            // Remaining milliseconds rounded up to whole minutes.
            int remainingMinutes = remaining instanceof Number
                    ? (int) ((((Number) remaining).longValue() + 59999L) / 60000L)
                    : 0;
            state = new TimerState(currentMode != 0, currentMode,
                    remainingMinutes, remainingMinutes);
        }
        new VideoSleepTimerSheet(host, theme, strings, logger).show(activity, state,
                (mode, minutes) -> {
                    Object active = current();
                    if (active == null) return;
                    if (nativeTimer) {
                        bridge.invokeNamed(controller, "setVideoSleepTimerInternal", mode,
                                minutes * 60000L, active);
                    } else {
                        session.arm(mode, minutes, host.messageIdOf(active));
                    }
                }, () -> {
                    if (nativeTimer) bridge.invokeNamed(controller, "clearVideoSleepTimer");
                    else session.disarm();
                });
    }

    /**
     * Reports false when the message is not the current video or the player UI declines to open it
     * in fullscreen.
     */
    void watch(Object message, Consumer<Boolean> callback) {
        if (!sameMessage(message, current()) || !playerUi.openInFullscreen(message, callback)) {
            callback.accept(false);
        }
    }
}
