/*
 * Loads shared videos for a dialog one page at a time through the host's media controller, called
 * by reflection, with at most one request in flight. The constructor resolves the 12- or
 * 11-parameter loadMedia, the add/remove observer methods and the mediaDidLoad event id, and
 * available() needs all four. load() registers a proxy observer, schedules a timeout on the main
 * looper and then invokes loadMedia. A matching notification or the timeout, whichever comes
 * first, tears down through clear(Request) and delivers to Result. Because clear(Request) only
 * acts while its argument is still pending, teardown and delivery happen at most once per request.
 */
package com.lanvavo.nagramx.videotimer;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.List;

final class SharedVideoMedia {
    /**
     * Receives one page of media and whether the end was reached; a timeout delivers null items
     * and false.
     */
    interface Result {
        void loaded(List<?> items, boolean complete);
    }

    private static final int PAGE_SIZE = 40;
    /**
     * Sent as the media-type argument of loadMedia and required back at results[4] in matches().
     */
    private static final int VIDEOS_ONLY = 7;
    private static final int CACHE_FIRST = 1;
    private static final int NO_CACHE_LOOKUP = 0;
    /**
     * After this delay with no matching notification, the request is cleared and Result gets null.
     */
    private static final long TIMEOUT_MS = 12_000;
    private final HostBridge bridge;
    private final Class<?> connections;
    private final Class<?> mediaData;
    private final Class<?> notifications;
    private final Method load;
    private final Method addObserver;
    private final Method removeObserver;
    private final int event;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The single in-flight request; a non-null value makes load() refuse new requests instead of
     * queueing them.
     */
    private Request pending;
    /**
     * Increases with each request and is passed to loadMedia, so a late reply for an older request
     * fails matches() on results[7].
     */
    private int requestIndex;

    SharedVideoMedia(HostBridge bridge) {
        this.bridge = bridge;

        connections = bridge.loadClass("org.telegram.tgnet.ConnectionsManager");
        mediaData = bridge.loadClass("org.telegram.messenger.MediaDataController");
        notifications = bridge.loadClass("org.telegram.messenger.NotificationCenter");

        // 优先使用 12 参数版本，找不到时回退到 11 参数版本。
        Method loadMethod = bridge.findMethod(mediaData, "loadMedia", 12, SharedVideoMedia::isLoadMethod);
        // When the 12-parameter lookup yields null, the 11-parameter form is tried; load() later
        // branches on getParameterCount() to pass the right argument count.
        load = loadMethod == null
                ? bridge.findMethod(mediaData, "loadMedia", 11, SharedVideoMedia::isLoadMethod)
                : loadMethod;
        // The first parameter must be an interface because Request builds a
        // java.lang.reflect.Proxy of exactly that type.
        addObserver = bridge.findMethod(notifications, "addObserver", 2, method -> isObserverMethod(method) && method.getParameterTypes()[0].isInterface());
        // Reads addObserver, so it has to be resolved after it; removeObserver must accept the
        // same observer type.
        removeObserver = bridge.findMethod(notifications, "removeObserver", 2, method -> isObserverMethod(method) && addObserver != null && method.getParameterTypes()[0] == addObserver.getParameterTypes()[0]);
        Object eventValue = bridge.getStaticField(notifications, "mediaDidLoad");
        // A missing or non-numeric field leaves -1, which makes available() false.
        event = eventValue instanceof Number ? ((Number) eventValue).intValue() : -1;
        if (!available()) {
            bridge.report("SharedVideoMedia 分页不可用：load=" + (load != null) + ", addObserver=" + (addObserver != null) + ", removeObserver=" + (removeObserver != null) + ", mediaDidLoad=" + (event >= 0), null);
        }
    }

    /**
     * Matches the loadMedia shape by parameter types: index 9 may be any reference type, index 10
     * must be String, and an optional twelfth parameter must be boolean.
     */
    private static boolean isLoadMethod(Method method) {
        Class<?>[] parameters = method.getParameterTypes();
        return (parameters.length == 11 || parameters.length == 12)
                && method.getReturnType() == void.class && !Modifier.isStatic(method.getModifiers())
                && parameters[0] == long.class && parameters[1] == int.class
                && parameters[2] == int.class && parameters[3] == int.class
                && parameters[4] == int.class && parameters[5] == long.class
                && parameters[6] == int.class && parameters[7] == int.class
                && parameters[8] == int.class && !parameters[9].isPrimitive()
                && parameters[10] == String.class
                && (parameters.length == 11 || parameters[11] == boolean.class);
    }

    /**
     * The second parameter is the int event id that addObserver and removeObserver receive.
     */
    private static boolean isObserverMethod(Method method) {
        return method.getReturnType() == void.class
                && !Modifier.isStatic(method.getModifiers())
                && method.getParameterTypes()[1] == int.class;
    }

    boolean available() {
        return load != null && addObserver != null && removeObserver != null && event >= 0;
    }

    /**
     * Older-page load: minId 0 makes newer false, and skipCache false selects CACHE_FIRST.
     */
    boolean load(
            int accountSlot, long dialogId, long topicId, int maxId, Result result
    ) {
        return load(accountSlot, dialogId, topicId, maxId, 0, false, result);
    }

    boolean load(
            int accountSlot, long dialogId, long topicId,
            int maxId, int minId, boolean skipCache, Result result
    ) {
        // Returns false without side effects when unavailable, when a request is already pending,
        // or for dialog id 0.
        if (!available() || pending != null || dialogId == 0) return false;

        Object mediaInstance = bridge.invokeStatic(mediaData, "getInstance", accountSlot);
        Object notificationCenter = bridge.invokeStatic(notifications, "getInstance", accountSlot);
        Object guid = bridge.invokeStatic(connections, "generateClassGuid");
        if (mediaInstance == null || notificationCenter == null || !(guid instanceof Integer)) {
            return false;
        }

        // newer is true exactly when minId is non-zero, and the reply must echo it at results[6].
        Request request = new Request(accountSlot, dialogId, (Integer) guid, ++requestIndex, notificationCenter, minId != 0, result);
        pending = request;
        int cacheType = skipCache ? NO_CACHE_LOOKUP : CACHE_FIRST;
        bridge.report(
                "SharedVideoMedia 请求：index=" + request.index
                        + ", accountSlot=" + accountSlot
                        + ", topicScoped=" + (topicId != 0)
                        + ", newer=" + request.newer
                        + ", anchored=" + (maxId != 0 || minId != 0)
                        + ", cache=" + cacheType,
                null
        );
        // The observer is registered before loadMedia is invoked, so a reply posted during the
        // call is not missed.
        if (!bridge.invokeVoid(notificationCenter, addObserver, request.observer, event)) {
            return failedToStart(request);
        }

        // If the request was cleared while registering the observer, it counts as started and no
        // timeout or load is scheduled.
        if (pending != request) return true;
        if (!main.postDelayed(request.timeout, TIMEOUT_MS)) return failedToStart(request);
        boolean started = load.getParameterCount() == 11
                ? bridge.invokeVoid(
                mediaInstance,
                load,
                dialogId,
                PAGE_SIZE,
                maxId,
                minId,
                VIDEOS_ONLY,
                topicId,
                cacheType,
                request.guid,
                request.index,
                null,
                null
        )
                : bridge.invokeVoid(
                mediaInstance,
                load,
                dialogId,
                PAGE_SIZE,
                maxId,
                minId,
                VIDEOS_ONLY,
                topicId,
                cacheType,
                request.guid,
                request.index,
                null,
                null,
                true
        );
        // failedToStart returns true when the request had already finished some other way, so
        // false means this request never ran.
        return started || failedToStart(request);
    }

    /**
     * Tears down the request and reports false only when it is still pending; otherwise it returns
     * true.
     */
    private boolean failedToStart(Request request) {
        if (!clear(request)) return true;
        bridge.report("SharedVideoMedia 启动失败：index=" + request.index, null);
        return false;
    }

    /**
     * Cancels whatever is pending; with nothing pending, clear(null) returns false and does
     * nothing.
     */
    void clear() {
        clear(pending);
    }

    /**
     * pending is nulled first so the observer and timeout see the request as gone, then the
     * timeout, observer registration and network requests for the guid are dropped; only the
     * caller that wins this check gets true.
     */
    private boolean clear(Request request) {
        if (request == null || pending != request) return false;
        pending = null;
        main.removeCallbacks(request.timeout);
        bridge.invoke(request.center, removeObserver, request.observer, event);
        Object connectionInstance = bridge.invokeStatic(connections, "getInstance", request.account);
        bridge.invokeNamed(connectionInstance, "cancelRequestsForGuid", request.guid);
        return true;
    }

    private final class Request {
        final int account;
        final long dialog;
        final int guid;
        final int index;
        final boolean newer;
        final Object center;
        final Object observer;
        final Runnable timeout;

        Request(int account, long dialog, int guid, int index, Object center, boolean newer, Result result) {
            this.account = account;
            this.dialog = dialog;
            this.guid = guid;
            this.index = index;
            this.center = center;
            this.newer = newer;
            Class<?> observerClass = addObserver.getParameterTypes()[0];
            // Object methods are answered by the proxy itself, with identity-based equals and
            // hashCode, so the notification center can find this observer again when it is
            // removed.
            observer = Proxy.newProxyInstance(observerClass.getClassLoader(), new Class<?>[]{observerClass}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "toString":
                        return "Shared video observer";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        // Ignores notifications after the request ended and any that lack (event,
                        // account, Object[]) arguments.
                        if (pending != this || args == null || args.length != 3
                                || !Integer.valueOf(event).equals(args[0])
                                || !Integer.valueOf(account).equals(args[1])
                                || !(args[2] instanceof Object[])) {
                            return null;
                        }

                        Object[] results = (Object[]) args[2];
                        if (!matches(results)) return null;
                        // Clearing before delivery lets Result start the next page from inside
                        // loaded(), because pending is already null.
                        if (clear(this)) {
                            @SuppressWarnings("unchecked")
                            List<Object> media = (List<Object>) results[2];
                            // results[5] is the end-of-list flag; matches() already checked that
                            // it is a Boolean.
                            boolean complete = Boolean.TRUE.equals(results[5]);
                            bridge.report("SharedVideoMedia 完成：index=" + index + ", count=" + media.size() + ", total=" + results[1] + ", end=" + complete, null);
                            result.loaded(media, complete);
                        }
                        return null;
                }
            });
            timeout = () -> {
                if (clear(this)) {
                    bridge.report("SharedVideoMedia 超时：index=" + index, null);
                    result.loaded(null, false);
                }
            };
        }

        /**
         * All echoed values must agree: a request with dialog 42, guid 5, index 3 and newer false
         * needs at least 8 results with 42L, 5, VIDEOS_ONLY, false and 3 at positions 0, 3, 4, 6
         * and 7.
         */
        private boolean matches(Object[] results) {
            return results.length >= 8
                    && Long.valueOf(dialog).equals(results[0])
                    && results[2] instanceof List<?>
                    && Integer.valueOf(guid).equals(results[3])
                    && Integer.valueOf(VIDEOS_ONLY).equals(results[4])
                    && results[5] instanceof Boolean
                    && Boolean.valueOf(newer).equals(results[6])
                    && Integer.valueOf(index).equals(results[7]);
        }
    }
}
