/*
 * Looks up, once in the constructor and through HostBridge, reflective handles on the host music
 * service that later hooks call or intercept: notification building, playback-state updates, the
 * start and destroy lifecycle methods, and the media session callback's skip handlers. The
 * callback class has to be settled before its two skip methods can be looked up.
 */
package com.lanvavo.nagramx.videotimer;

import java.lang.reflect.Method;

final class MusicServiceMembers {
    final Method createNotification;
    final Method updatePlaybackState;
    final Method onStartCommand;
    final Method onDestroy;
    final Class<?> sessionCallbackClass;
    final Method onSkipToNext;
    final Method onSkipToPrevious;

    MusicServiceMembers(HostBridge bridge, Class<?> musicServiceClass) {
        // Both filters pin the signature beyond the name and arity: the first parameter must be
        // the host's message-object type and the second a primitive boolean.
        createNotification = bridge.findMethod(musicServiceClass, "createNotification", 2,
                method -> HostProfile.isMessageObjectType(bridge, method.getParameterTypes()[0]) &&
                        method.getParameterTypes()[1] == Boolean.TYPE);
        updatePlaybackState = bridge.findMethod(musicServiceClass, "updatePlaybackState", 1,
                method -> method.getParameterTypes()[0] == Long.TYPE);
        onStartCommand = bridge.findMethod(musicServiceClass, "onStartCommand", 3);
        onDestroy = bridge.findMethod(musicServiceClass, "onDestroy", 0);
        Class<?> resolvedSessionCallback = bridge.loadClass("org.telegram.messenger.MusicPlayerService$SessionCallback");
        // The named nested callback is tried first; the numbered scan runs only when it can't be
        // loaded and a service class was given. It takes the first of $1 to $12 that extends the
        // media callback type, so a lower number wins.
        if (resolvedSessionCallback == null && musicServiceClass != null) {
            Class<?> mediaCallback = bridge.loadClass("android.support.v4.media.session.MediaSessionCompat$Callback");
            if (mediaCallback != null) {
                // Without a named callback class, look for an anonymous inner class extending the media callback.
                for (int i = 1; i <= 12; i++) {
                    Class<?> candidate = bridge.loadClass(musicServiceClass.getName() + "$" + i);
                    if (candidate != null && mediaCallback.isAssignableFrom(candidate)) {
                        resolvedSessionCallback = candidate;
                        break;
                    }
                }
            }
        }
        sessionCallbackClass = resolvedSessionCallback;
        onSkipToNext = bridge.findMethod(sessionCallbackClass, "onSkipToNext", 0);
        onSkipToPrevious = bridge.findMethod(sessionCallbackClass, "onSkipToPrevious", 0);
    }
}
