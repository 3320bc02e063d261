/*
 * Looks up, once per video player class, the reflective handles that the rest of the package uses
 * to drive and read the host's video player and the ExoPlayer object it wraps. The constructor
 * resolves each member through HostBridge and stores the result in a final field, so nothing
 * changes after construction. A handle can be null: the code itself tests delegateField and
 * exoPlayerField for null and leaves setDelegate null when its condition fails, so callers check
 * before use. The delegate type and the inner player type are each read from a field's declared
 * type first, and a class is loaded by name only as a fallback.
 */
package com.lanvavo.nagramx.videotimer;

import android.view.SurfaceView;
import android.view.TextureView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class VideoPlayerMembers {
    final Class<?> delegateType;
    final Field delegateField;

    final Method setDelegate;
    final Method setTextureView;
    final Method setSurfaceView;
    final Method setStreamType;
    final Method setLooping;
    final Method isLooping;
    final Method isPlaying;
    final Method getPlayWhenReady;
    final Method getPlaybackState;
    final Method getDuration;
    final Method getCurrentPosition;
    final Method getPlaybackSpeed;
    final Method setPlaybackSpeed;
    final Method play;
    final Method pause;
    final Method seekTo;

    final Field playbackStateField;
    final Field playWhenReadyField;
    final Field exoPlayerField;
    final Field textureViewField;
    final Field surfaceViewField;
    final Field loopingField;

    final Method exoGetPlaybackState;
    final Method exoGetPlayWhenReady;
    final Method exoGetPlaybackParameters;

    /**
     * Most method lookups give a name, a parameter count and a predicate on the signature. The
     * predicates accept only the listed parameter and return types, so an overload with the same
     * name and other types is not taken.
     */
    VideoPlayerMembers(HostBridge bridge, Class<?> videoPlayerClass) {
        delegateField = bridge.findField(videoPlayerClass, "delegate");
        // Reading the type off the field keeps setDelegate matched to the host's real listener
        // type. The class name is used only when no field named delegate is found.
        delegateType = delegateField != null
                ? delegateField.getType()
                : bridge.loadClass("org.telegram.ui.Components.VideoPlayer$VideoPlayerDelegate");

        // setDelegate is resolved only when the delegate type is an interface, because its
        // predicate compares the parameter against that exact type. Otherwise the handle stays
        // null.
        setDelegate = delegateType != null && delegateType.isInterface()
                ? bridge.findMethodOrShape(videoPlayerClass, "setDelegate", 1, method ->
                        method.getParameterCount() == 1
                                && method.getParameterTypes()[0] == delegateType
                                && method.getReturnType() == void.class
                                && !Modifier.isStatic(method.getModifiers()))
                : null;

        setTextureView = bridge.findMethodOrShape(videoPlayerClass, "setTextureView", 1, method ->
                method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == TextureView.class);
        setSurfaceView = bridge.findMethodOrShape(videoPlayerClass, "setSurfaceView", 1, method ->
                method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == SurfaceView.class);
        setStreamType = bridge.findMethodOrShape(videoPlayerClass, "setStreamType", 1, method ->
                method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == int.class && method.getReturnType() == void.class);
        setLooping = bridge.findMethodOrShape(videoPlayerClass, "setLooping", 1, method ->
                method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == boolean.class && method.getReturnType() == void.class);
        isLooping = bridge.findMethodOrShape(videoPlayerClass, "isLooping", 0, method ->
                method.getParameterTypes().length == 0 && method.getReturnType() == boolean.class);
        isPlaying = bridge.findMethodOrShape(videoPlayerClass, "isPlaying", 0, method ->
                method.getParameterTypes().length == 0 && method.getReturnType() == boolean.class);
        // These two lookups give only a name and a parameter count, so their return types are not
        // checked here.
        getPlayWhenReady = bridge.findMethod(videoPlayerClass, "getPlayWhenReady", 0);
        getPlaybackState = bridge.findMethod(videoPlayerClass, "getPlaybackState", 0);
        getDuration = bridge.findMethodOrShape(videoPlayerClass, "getDuration", 0, method ->
                method.getParameterTypes().length == 0 && method.getReturnType() == long.class);
        getCurrentPosition = bridge.findMethodOrShape(videoPlayerClass, "getCurrentPosition", 0, method ->
                method.getParameterTypes().length == 0 && method.getReturnType() == long.class);
        getPlaybackSpeed = bridge.findMethod(videoPlayerClass, "getPlaybackSpeed", 0, method ->
                method.getReturnType() == float.class);
        setPlaybackSpeed = bridge.findMethod(videoPlayerClass, "setPlaybackSpeed", 1, method ->
                method.getParameterTypes()[0] == float.class);
        play = bridge.findMethodOrShape(videoPlayerClass, "play", 0, method ->
                method.getParameterTypes().length == 0 && method.getReturnType() == void.class);
        pause = bridge.findMethodOrShape(videoPlayerClass, "pause", 0, method ->
                method.getParameterTypes().length == 0 && method.getReturnType() == void.class);
        seekTo = bridge.findMethodOrShape(videoPlayerClass, "seekTo", 1, method ->
                method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == long.class);

        // These fields hold the player's last reported state, the wrapped ExoPlayer and the
        // attached views, so those values can be read straight from the object rather than through
        // methods.
        playbackStateField = bridge.findField(videoPlayerClass, "lastReportedPlaybackState");
        playWhenReadyField = bridge.findField(videoPlayerClass, "lastReportedPlayWhenReady");
        exoPlayerField = bridge.findField(videoPlayerClass, "exoPlayer");
        textureViewField = bridge.findField(videoPlayerClass, "textureView");
        surfaceViewField = bridge.findField(videoPlayerClass, "surfaceView");
        loopingField = bridge.findField(videoPlayerClass, "looping");

        // The three exo handles below are looked up on whichever class this yields: the declared
        // type of the exoPlayer field if it exists, else the named ExoPlayerImpl class.
        Class<?> exoPlayerClass = exoPlayerField != null
                ? exoPlayerField.getType()
                : bridge.loadClass("androidx.media3.exoplayer.ExoPlayerImpl");
        exoGetPlaybackState = bridge.findMethod(exoPlayerClass, "getPlaybackState", 0);
        exoGetPlayWhenReady = bridge.findMethod(exoPlayerClass, "getPlayWhenReady", 0);
        exoGetPlaybackParameters = bridge.findMethod(exoPlayerClass, "getPlaybackParameters", 0);
    }
}
