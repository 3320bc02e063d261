/*
 * The agent that opens the host's player UI: it shows a listened video again in the host's
 * fullscreen PhotoViewer, opened through openPhoto with the video list and an empty provider.
 */
package com.lanvavo.nagramx.videotimer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

final class PlayerUiAgent {
    private final HostProfile host;
    private final HostBridge.Logger logger;
    private final Method openPhotoList;
    private final Class<?> emptyProvider;

    PlayerUiAgent(HostProfile host, HostBridge.Logger logger) {
        this.host = host;
        this.logger = logger;
        openPhotoList = host.profile.method(host.bridge, new HashMap<>(), "pv.openPhotoList");
        emptyProvider = host.profile.classOf(host.bridge, NagramDexProfile.KEY_PV_PROVIDER);
    }

    /**
     * Returns false when the viewer or its openPhoto is unavailable; otherwise opens the message in
     * the viewer and reports whether the host opened it.
     */
    boolean openInFullscreen(Object message, Consumer<Boolean> callback) {
        Object viewer = host.bridge.invoke(null, host.photo.getInstance);
        Object provider = host.bridge.newInstance(emptyProvider);
        if (viewer == null || openPhotoList == null || provider == null) return false;
        ArrayList<Object> list = new ArrayList<>();
        list.add(message);
        Object opened = host.bridge.invoke(viewer, openPhotoList, list, 0, host.dialogIdOf(message), 0L, 0L, provider);
        if (!Boolean.TRUE.equals(opened)) logger.log("PhotoViewer did not open the video", null);
        callback.accept(Boolean.TRUE.equals(opened));
        return true;
    }
}
