/*
 * The resolved host that agents receive: the host classes and the members of the media
 * controller, message object, photo viewer, video player and player UI, taken from a loadable
 * NagramDexProfile (whose alias tables are bound on the bridge here) with lookups by readable name
 * where the profile has no key. Members that can't be found stay null; callers check them.
 */
package com.lanvavo.nagramx.videotimer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolved once, in the constructor; the holder objects below have mutable fields, but only the
 * constructor writes them here.
 */
final class HostProfile {
    final HostBridge bridge;
    final NagramDexProfile profile;
    final Class<?> mediaControllerClass;
    final Class<?> messageObjectClass;
    final Class<?> videoPlayerClass;
    final Class<?> fileLoaderClass;
    final Class<?> photoViewerClass;
    final Media media;
    final Message message;
    final Photo photo;
    final VideoPlayerMembers player;
    final PlayerUi playerUi;
    /**
     * These members are private because each is read by exactly one accessor below, which also
     * handles a null receiver or a missing member.
     */
    private final Method getDialogId;
    private final Method getId;
    private final Method isVideo;
    private final Method isVisible;
    private final Field currentMessageField;
    private final Field photoPlayerField;

    /**
     * Members of the host's media controller; a member stays null when its lookup fails.
     */
    static final class Media {
        Field audioPlayerField;
        Method playMessage;
        Method pauseMessage;
        Method cleanupPlayer4;
        Method cleanupPlayer2;
        Field downloadingCurrentMessageField;
        Field playlistField;
        Field playlistIndexField;
        Method getInstance;
        /**
         * The host's constant for each timer mode, or the module's own mode value when the host
         * lacks the constant.
         */
        int timerAfterCurrentMode;
        int timerDurationMode;
    }

    static final class Message {
        Method isMusic;
        Method getDocument;
        Method isRoundVideo;
        Method isHiddenSensitive;
        Method isSecretMedia;
        Field currentAccountField;
        Field messageOwnerField;
    }

    static final class Photo {
        Method getInstance;
        Method addVideoMenuItem;
        Method closePhoto;
        Method nativeBackgroundStart;
        Method updatePlayerState;
    }

    static final class PlayerUi {
        Class<?> alertClass;
        Constructor<?> alertConstructor;
        Field currentStyleField;
        Field isLocationField;
        /**
         * The host's audio-player style constant, or 0 when it can't be read.
         */
        int styleAudioPlayer;
    }

    HostProfile(HostBridge bridge, NagramDexProfile profile) {
        this.bridge = bridge;
        this.profile = profile;
        // The class map is bound before the alias tables are built and before any classOf call, so
        // class loads through the bridge from here on resolve the host's renamed names.
        bridge.bindClasses(profile.classes);
        bridge.bindAliases(NagramNames.build(profile));
        // One map is passed to every profile.field and profile.method call in this constructor, so
        // those lookups share it.
        Map<String, Class<?>> owners = new HashMap<>();
        mediaControllerClass = profile.classOf(bridge, NagramDexProfile.KEY_MC);
        messageObjectClass = profile.classOf(bridge, NagramDexProfile.KEY_MO);
        videoPlayerClass = profile.classOf(bridge, NagramDexProfile.KEY_VP);
        fileLoaderClass = profile.classOf(bridge, NagramDexProfile.KEY_FL);
        photoViewerClass = profile.classOf(bridge, NagramDexProfile.KEY_PV);

        media = new Media();
        media.audioPlayerField = profile.field(bridge, owners, "mc.audioPlayer");
        media.playMessage = profile.method(bridge, owners, "mc.playMessage");
        media.pauseMessage = profile.method(bridge, owners, "mc.pauseMessage");
        media.cleanupPlayer4 = profile.method(bridge, owners, "mc.cleanupPlayer4");
        // Looked up by its readable name with two parameters, since the profile has no key for
        // this overload.
        media.cleanupPlayer2 = bridge.findMethod(mediaControllerClass, "cleanupPlayer", 2);
        media.downloadingCurrentMessageField = profile.field(bridge, owners, "mc.downloading");
        media.playlistField = profile.field(bridge, owners, "mc.playlist");
        media.playlistIndexField = profile.field(bridge, owners, "mc.currentPlaylistNum");
        media.getInstance = profile.method(bridge, owners, "mc.getInstance");
        // The fallback keeps the mode numbers in step with VideoBackgroundSession when the
        // controller has no such constant.
        media.timerAfterCurrentMode = constant(mediaControllerClass, "VIDEO_SLEEP_TIMER_AFTER_CURRENT",
                VideoBackgroundSession.MODE_AFTER_CURRENT);
        media.timerDurationMode = constant(mediaControllerClass, "VIDEO_SLEEP_TIMER_DURATION",
                VideoBackgroundSession.MODE_DURATION);

        message = new Message();
        message.isMusic = profile.method(bridge, owners, "mo.isMusic");
        message.getDocument = profile.method(bridge, owners, "mo.getDocument");
        message.isRoundVideo = profile.method(bridge, owners, "mo.isRoundVideo");
        message.isSecretMedia = profile.method(bridge, owners, "mo.isSecretMedia");
        // Looked up by readable name; stays null on hosts that have no such method.
        message.isHiddenSensitive = bridge.findMethod(messageObjectClass, "isHiddenSensitive", 0);
        message.currentAccountField = profile.field(bridge, owners, "mo.currentAccount");
        message.messageOwnerField = profile.field(bridge, owners, "mo.messageOwner");
        getDialogId = profile.method(bridge, owners, "mo.getDialogId");
        getId = profile.method(bridge, owners, "mo.getId");
        isVideo = profile.method(bridge, owners, "mo.isVideo");

        photo = new Photo();
        photo.getInstance = profile.method(bridge, owners, "pv.getInstance");
        photo.closePhoto = profile.method(bridge, owners, "pv.closePhoto");
        photo.updatePlayerState = profile.method(bridge, owners, "pv.updatePlayerState");
        // The host's own background start, by readable name; hasCompleteNativeTimerUi depends on
        // it.
        photo.nativeBackgroundStart = bridge.findMethod(photoViewerClass, "startVideoBackgroundPlayback", 2);
        Class<?> menuItem = profile.classOf(bridge, NagramDexProfile.KEY_ABMI);
        // Of the three-parameter addSubItem overloads, only the one taking (int, int,
        // CharSequence) is accepted.
        photo.addVideoMenuItem = bridge.findMethod(menuItem, "addSubItem", 3, method ->
                method.getParameterTypes()[0] == int.class && method.getParameterTypes()[1] == int.class
                        && method.getParameterTypes()[2] == CharSequence.class);
        isVisible = profile.method(bridge, owners, "pv.isVisible");
        currentMessageField = profile.field(bridge, owners, "pv.currentMessage");
        photoPlayerField = profile.field(bridge, owners, "pv.videoPlayer");

        // VideoPlayerMembers resolves the player's members itself, by the player class alone.
        player = new VideoPlayerMembers(bridge, videoPlayerClass);

        playerUi = new PlayerUi();
        playerUi.alertClass = profile.classOf(bridge, NagramDexProfile.KEY_APA);
        // The alert is built through its non-private constructor with the most parameters.
        playerUi.alertConstructor = widestConstructor(playerUi.alertClass);
        playerUi.currentStyleField = profile.field(bridge, owners, "fcv.currentStyle");
        playerUi.isLocationField = profile.field(bridge, owners, "fcv.isLocation");
        playerUi.styleAudioPlayer = constant(profile.classOf(bridge, NagramDexProfile.KEY_FCV),
                "STYLE_AUDIO_PLAYER", 0);
    }

    static boolean isMessageObjectType(HostBridge bridge, Class<?> type) {
        // Identity against the class loaded for the message-object key through the class map; a
        // null type, or a class that doesn't load, gives false.
        return type != null && type == bridge.loadClass(NagramDexProfile.KEY_MO);
    }

    Object controller() {
        // getInstance is called with a null receiver; a missing member gives null.
        return bridge.invoke(null, media.getInstance);
    }

    Object messageOf(Object viewer) {
        return bridge.getField(viewer, currentMessageField);
    }

    Object playerOf(Object viewer) {
        return bridge.getField(viewer, photoPlayerField);
    }

    boolean isPhotoVisible(Object viewer) {
        // Any result other than Boolean.TRUE, including null from a failed call, gives false.
        return viewer != null && Boolean.TRUE.equals(bridge.invoke(viewer, isVisible));
    }

    boolean isVideoMessage(Object message) {
        return message != null && Boolean.TRUE.equals(bridge.invoke(message, isVideo));
    }

    long dialogIdOf(Object message) {
        Object value = bridge.invoke(message, getDialogId);
        // A null message, a missing member or a failed call gives 0.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    int messageIdOf(Object message) {
        Object value = bridge.invoke(message, getId);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** The player's playback state (3 = ready, 4 = ended), or -1 when it can't be read. */
    int playbackStateOf(Object videoPlayer) {
        if (videoPlayer == null) return -1;
        // Three sources are tried in order: the player's getter, then its state field, then the
        // getter on the inner player object held in exoPlayerField; the first Number wins.
        Object value = bridge.invoke(videoPlayer, player.getPlaybackState);
        if (!(value instanceof Number)) value = bridge.getField(videoPlayer, player.playbackStateField);
        if (!(value instanceof Number)) {
            value = bridge.invoke(bridge.getField(videoPlayer, player.exoPlayerField), player.exoGetPlaybackState);
        }
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }

    /** The controller may write the queue when its playlist is a list that can be reached. */
    boolean canManagePlaylist() {
        // Only the field's declared type is checked: it must be List or a subtype; the current
        // value isn't read.
        return media.playlistField != null && List.class.isAssignableFrom(media.playlistField.getType());
    }

    /** True when the host brings its own video background start and sleep timer. */
    boolean hasCompleteNativeTimerUi() {
        // All five members must exist, or the result is false; the four controller methods are
        // looked up again on each call.
        return photo.nativeBackgroundStart != null
                && bridge.findMethod(mediaControllerClass, "getVideoSleepTimerMode", 0) != null
                && bridge.findMethod(mediaControllerClass, "getVideoSleepTimerRemainingMs", 0) != null
                && bridge.findMethod(mediaControllerClass, "setVideoSleepTimerInternal", 3) != null
                && bridge.findMethod(mediaControllerClass, "clearVideoSleepTimer", 0) != null;
    }

    private int constant(Class<?> owner, String name, int fallback) {
        Object value = bridge.getStaticField(owner, name);
        // Example: a static Integer 2 gives 2; a missing, non-static or non-numeric field gives
        // the fallback.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * Private constructors are skipped; with a strict comparison, the first of several equally
     * long constructors in declared order is kept, and a class with only private constructors
     * gives null.
     */
    private static Constructor<?> widestConstructor(Class<?> type) {
        if (type == null) return null;
        Constructor<?> widest = null;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (Modifier.isPrivate(constructor.getModifiers())) continue;
            if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) widest = constructor;
        }
        return widest;
    }
}
