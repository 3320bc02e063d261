/*
 * The agent over the host's PhotoViewer (the in-app video viewer): it lists the videos that the
 * viewer holds, hands the viewer's player to the MediaController so that playback goes on once the
 * viewer closes, and shows short messages.
 */
package com.lanvavo.nagramx.videotimer;

import android.app.Activity;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class PhotoViewerAgent {
    private final HostProfile host;
    private final VideoBackgroundSession session;
    private final HostBridge.Logger logger;
    private final Field imagesField;
    private final Method injectPlayer;

    PhotoViewerAgent(HostProfile host, VideoBackgroundSession session, HostBridge.Logger logger) {
        this.host = host;
        this.session = session;
        this.logger = logger;
        imagesField = host.profile.field(host.bridge, new HashMap<>(), "pv.imagesArr");
        injectPlayer = host.bridge.findMethod(host.photoViewerClass, "injectVideoPlayerToMediaController", 0);
    }

    /**
     * The video messages of the viewer's list in their order, the selected one included; only the
     * selected one when the viewer holds no list.
     */
    List<Object> videoPlaylistOf(Object viewer, Object selected) {
        List<Object> out = new ArrayList<>();
        Object images = host.bridge.getField(viewer, imagesField);
        if (images instanceof List) {
            for (Object message : (List<?>) images) {
                if (message != null && host.isVideoMessage(message)) out.add(message);
            }
        }
        if (!out.contains(selected)) out.add(selected);
        return out;
    }

    /**
     * Moves the viewer's player into the MediaController so that closing the viewer keeps it
     * playing, and marks the session's background playback active; true when the host took it.
     * The seeds are the queue the page will start with.
     */
    boolean preservePlayerOnClose(Object viewer, List<Object> seeds) {
        if (viewer == null || seeds.isEmpty() || host.playerOf(viewer) == null) return false;
        boolean moved = host.bridge.invokeVoid(viewer, injectPlayer);
        if (!moved) logger.log("PhotoViewer player could not be handed to MediaController", null);
        else session.markBackgroundActive(true);
        return moved;
    }

    void toast(Activity activity, String text) {
        if (activity != null && !activity.isFinishing()) Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
