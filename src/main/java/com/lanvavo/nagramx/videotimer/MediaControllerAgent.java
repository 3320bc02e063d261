/*
 * Reads and drives the host's MediaController: the playing message, its pause and download
 * state, the active player's position and duration, play, pause, seek and the controller's
 * playlist. Every call goes through HostBridge and answers null, 0, -1 or false when the host
 * member is missing.
 */
package com.lanvavo.nagramx.videotimer;

import java.lang.reflect.Method;
import java.util.List;

final class MediaControllerAgent {
    private final HostProfile host;
    private final HostBridge bridge;

    MediaControllerAgent(HostProfile host) {
        this.host = host;
        this.bridge = host.bridge;
    }

    Object controller() {
        return host.controller();
    }

    Object playingMessage() {
        return bridge.getField(controller(), "playingMessageObject");
    }

    boolean isPaused() {
        return Boolean.TRUE.equals(bridge.getField(controller(), "isPaused"));
    }

    boolean isDownloading() {
        return Boolean.TRUE.equals(bridge.getField(controller(), host.media.downloadingCurrentMessageField));
    }

    /** The video player while a video plays, else the audio player. */
    Object activePlayer() {
        Object controller = controller();
        Object video = bridge.getField(controller, "videoPlayer");
        return video != null ? video : bridge.getField(controller, host.media.audioPlayerField);
    }

    boolean hasSession() {
        return playingMessage() != null && activePlayer() != null;
    }

    /** Asks the controller to play the message; extra parameters of the host method get defaults. */
    boolean play(Object message) {
        if (message == null || host.media.playMessage == null) return false;
        return Boolean.TRUE.equals(bridge.invoke(controller(), host.media.playMessage,
                messageArgs(host.media.playMessage, message)));
    }

    /** Extra parameters of the host's pause method get defaults, as play's do. */
    void pausePlayback() {
        Object message = playingMessage();
        if (message != null && host.media.pauseMessage != null) {
            bridge.invoke(controller(), host.media.pauseMessage, messageArgs(host.media.pauseMessage, message));
        }
    }

    private Object[] messageArgs(Method method, Object message) {
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) args[i] = i == 0 ? message : defaultValue(types[i]);
        return args;
    }

    long positionMs() {
        Object value = bridge.invoke(activePlayer(), host.player.getCurrentPosition);
        return value instanceof Number ? Math.max(0L, ((Number) value).longValue()) : 0L;
    }

    long durationMs() {
        Object value = bridge.invoke(activePlayer(), host.player.getDuration);
        return value instanceof Number ? Math.max(0L, ((Number) value).longValue()) : 0L;
    }

    /** Seeks the playing message to a fraction of its length. */
    boolean seek(Object message, float progress) {
        if (message == null || !(progress >= 0f && progress <= 1f)) return false;
        Object result = bridge.invokeAdaptive(controller(), "seekToProgress", message, progress);
        return !Boolean.FALSE.equals(result) && message == playingMessage();
    }

    /** Stores a position on the message, so the controller resumes it there on the next play. */
    void seedProgress(Object message, long positionMs) {
        if (message == null) return;
        Object seconds = bridge.invoke(message, bridge.findMethod(message.getClass(), "getDuration", 0));
        double duration = seconds instanceof Number ? ((Number) seconds).doubleValue() : 0d;
        bridge.setField(message, "audioProgressSec", (int) (positionMs / 1000L));
        bridge.setField(message, "audioProgressMs", positionMs);
        if (duration > 0d) {
            bridge.setField(message, "audioProgress", (float) Math.min(1d, positionMs / (duration * 1000d)));
        }
    }

    /** The player is the one playing, and its length is the one the caller read. */
    boolean hasSeekTimeline(Object player, long reportedDuration) {
        return player != null && player == activePlayer() && reportedDuration > 0L
                && durationMs() == reportedDuration;
    }

    long readSeekPlaybackHead(Object player) {
        if (player == null || player != activePlayer()) return -1L;
        Object value = bridge.invoke(player, host.player.getCurrentPosition);
        return value instanceof Number ? ((Number) value).longValue() : -1L;
    }

    boolean seekPlaybackHead(Object player, long duration, long head) {
        return hasSeekTimeline(player, duration) && head >= 0L && head <= duration
                && bridge.invokeVoid(player, host.player.seekTo, head);
    }

    /**
     * Replaces the controller's playlist with the queue and points its index at the selected
     * message, so the host's own next and previous follow the queue.
     */
    @SuppressWarnings("unchecked")
    void applyPlaylist(Object controller, List<Object> queue, Object selected) {
        Object playlist = bridge.getField(controller, host.media.playlistField);
        if (!(playlist instanceof List<?>) || queue == null) return;
        List<Object> list = (List<Object>) playlist;
        list.clear();
        list.addAll(queue);
        int index = list.indexOf(selected);
        if (index >= 0 && host.media.playlistIndexField != null) {
            try {
                host.media.playlistIndexField.setInt(controller, index);
            } catch (ReflectiveOperationException | RuntimeException e) {
                bridge.report("无法设置播放列表位置", e);
            }
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == long.class) return 0L;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        return null;
    }
}
