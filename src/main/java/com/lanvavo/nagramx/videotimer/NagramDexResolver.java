/*
 * Finds Telegram client classes in an app's dex with DexKit by their structure rather than their
 * names. It matches on the string literals a class uses, its field and parameter types, its
 * superclass and its interfaces. Each hit is recorded under its canonical Telegram name in a
 * shared ResolverState, which then feeds a NagramDexProfile. The phases in resolve run in a fixed
 * order, because later searches are built from classes found earlier. For example, VideoPlayer is
 * found through the delegate interface, and MessageObject through MediaController and PhotoViewer.
 * Two generic selectors supply the tie-breaking rules used when several candidates match.
 */
package com.lanvavo.nagramx.videotimer;

import android.view.TextureView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.enums.MatchType;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

/**
 * Static-only holder; the private constructor below stops instances from being created.
 */
final class NagramDexResolver {
    private NagramDexResolver() {
    }

    /**
     * Returns null after the first gated phase that fails, so later phases never see a half-filled
     * state. The three ungated phases near the end may leave gaps, which missingCoreKeys catches
     * before a profile is returned.
     */
    static NagramDexProfile resolve(DexKitBridge dex, HostBridge.Logger logger) {
        ResolverState state = new ResolverState(dex, logger);
        if (!resolveCoreAndControllerClasses(state)) {
            return null;
        }
        if (!resolveMediaAndPlayerClasses(state)) {
            return null;
        }
        // Its outcome does not stop resolution; the member phase below still runs.
        resolveUiClasses(state);
        if (!resolvePlayerAndPhotoMembers(state)) {
            return null;
        }
        // These phases have no gate of their own; anything they fail to find surfaces only through
        // missingCoreKeys.
        resolveAudioServiceAndMediaMembers(state);
        resolveUiWidgetMembers(state);
        resolveMessengerUtilMembers(state);

        NagramDexProfile profile = new NagramDexProfile(state.classes, state.methods, state.fields);
        // The profile is built first and then checked, so the log can name every missing core key
        // at once, joined with commas.
        List<String> missing = profile.missingCoreKeys();
        if (!missing.isEmpty()) {
            logger.log("Nagram DexKit 缺少核心符号：" + String.join(", ", missing), null);
            return null;
        }
        return profile;
    }

    /**
     * Rules traced by example: primary [A] and secondary [A] give A; [A] and [B] give null;
     * primary [] with secondary [B] and assignments [B] give B; [A] with assignments [A, C] give
     * null; two empty usage lists give null. Elements are compared with equals, so they must be
     * non-null.
     */
    static <T> T selectAccountField(List<T> primaryUsages,
                                    List<T> secondaryUsages,
                                    List<T> assignments) {
        // Both usage lists must agree, or the single usage must match the
        // single assignment.
        if (primaryUsages.size() > 1 || secondaryUsages.size() > 1) {
            // Any usage list with two or more entries is ambiguous and rejected outright.
            return null;
        }
        if (!primaryUsages.isEmpty() && !secondaryUsages.isEmpty()) {
            return primaryUsages.get(0).equals(secondaryUsages.get(0))
                ? primaryUsages.get(0) : null;
        }
        // At this point at most one usage list is non-empty.
        List<T> usages = primaryUsages.isEmpty() ? secondaryUsages : primaryUsages;
        // A lone usage counts only when it is confirmed by exactly one assignment, and that
        // assignment is the same element.
        return usages.size() == 1 && assignments.size() == 1
            && usages.get(0).equals(assignments.get(0))
            ? usages.get(0) : null;
    }

    /**
     * Example: for options [x, y] where only y satisfies dataOption, the result is [y]. If neither
     * satisfies dataOption and only x satisfies builderOption, the result is [x]. If neither
     * predicate matches anything, the result is an empty list.
     */
    static <T> List<T> documentGetterCandidates(List<T> options,
                                                Predicate<T> dataOption,
                                                Predicate<T> builderOption) {
        // Zero or one option is returned as the same list instance, without filtering by either
        // predicate.
        if (options.size() < 2) {
            return options;
        }
        // Prefer the candidates matching the first predicate; fall back to the
        // second one only if none match.
        List<T> dataOnly = new ArrayList<>(options);
        // Works on a copy, so the caller's list is left untouched; removing the negation keeps
        // only the matches.
        dataOnly.removeIf(dataOption.negate());
        if (!dataOnly.isEmpty()) {
            return dataOnly;
        }
        List<T> builderOnly = new ArrayList<>(options);
        builderOnly.removeIf(builderOption.negate());
        return builderOnly;
    }

    /**
     * Returns true only when the seven classes listed at the end were found. SharedConfig,
     * ImageLoader, ImageLocation, MediaDataController and MessagesStorage are recorded when found
     * but do not affect the result.
     */
    private static boolean resolveCoreAndControllerClasses(ResolverState state) {
        // ConnectionsManager is looked up by its literal name, so this whole chain depends on that
        // class keeping its name in the dex.
        ClassData connectionsManager = state.getClass(
            "org.telegram.tgnet.ConnectionsManager");
        // The superclass of ConnectionsManager is taken as BaseController.
        if (connectionsManager == null || connectionsManager.getSuperClass() == null) {
            state.logger.log("Nagram 缺少 ConnectionsManager 或 BaseController", null);
            return false;
        }
        ClassData baseController = connectionsManager.getSuperClass();
        state.putClass("org.telegram.messenger.BaseController", baseController);

        // Controller types are taken from the return types of BaseController's getters.
        state.putReturnClass("org.telegram.messenger.FileLoader",
            baseController, "getFileLoader");
        state.putReturnClass("org.telegram.messenger.MediaDataController",
            baseController, "getMediaDataController");
        state.putReturnClass("org.telegram.messenger.MessagesStorage",
            baseController, "getMessagesStorage");
        state.putReturnClass("org.telegram.messenger.MessagesController",
            baseController, "getMessagesController");
        state.putReturnClass("org.telegram.messenger.UserConfig",
            baseController, "getUserConfig");
        state.putReturnClass("org.telegram.messenger.NotificationCenter",
            baseController, "getNotificationCenter");

        // The class must use every one of these exact literals, which narrows the match to a
        // single configuration class.
        ClassData sharedConfig = state.findUniqueClass("SharedConfig", FindClass.create()
            .matcher(ClassMatcher.create().usingStrings(
                Arrays.asList("playOrderReversed", "repeatMode",
                    "mainconfig", "devicePerformanceClass"), StringMatchType.Equals)));
        state.putClass("org.telegram.messenger.SharedConfig", sharedConfig);

        ClassData androidUtilities = state.findUniqueClass("AndroidUtilities",
            FindClass.create().matcher(ClassMatcher.create().usingStrings(
                Arrays.asList("%d:%02d:%02d", "fonts/rmedium.ttf"),
                StringMatchType.Equals)));
        state.putClass("org.telegram.messenger.AndroidUtilities",
            androidUtilities);

        ClassData localeController = state.findUniqueClass("LocaleController",
            FindClass.create().matcher(ClassMatcher.create().usingStrings(
                Collections.singletonList(" isLoadingRemote="),
                StringMatchType.Equals)));
        state.putClass("org.telegram.messenger.LocaleController",
            localeController);

        ClassData imageLoader = state.findUniqueClass("ImageLoader",
            FindClass.create().matcher(ClassMatcher.create().usingStrings(
                Arrays.asList("audio path = ", "000000000_999999.f"),
                StringMatchType.Equals)));
        state.putClass("org.telegram.messenger.ImageLoader", imageLoader);

        // ImageLocation has a (PhotoSize, TLObject) method returning its own type.
        List<ClassData> imageLocations = new ArrayList<>();
        // The DexKit query only narrows the search to classes having some method with these
        // parameter types. The loop then demands that the same method also return the declaring
        // class itself.
        for (ClassData type : state.dex.findClass(FindClass.create().matcher(
            ClassMatcher.create().addMethod(MethodMatcher.create()
                .paramTypes("org.telegram.tgnet.TLRPC$PhotoSize",
                    "org.telegram.tgnet.TLObject"))))) {
            for (MethodData method : type.getMethods()) {
                if (method.getParamTypeNames().equals(Arrays.asList(
                    "org.telegram.tgnet.TLRPC$PhotoSize",
                    "org.telegram.tgnet.TLObject"))
                    && type.getName().equals(method.getReturnTypeName())) {
                    imageLocations.add(type);
                    // Stops after the first qualifying method so each class is added at most once.
                    break;
                }
            }
        }
        state.putClass("org.telegram.messenger.ImageLocation",
            state.unique(imageLocations, "ImageLocation"));

        // DialogObject must hold two long-returning methods, one taking a TLRPC$Peer and one
        // taking a TLRPC$InputPeer.
        ClassData dialogObject = state.findUniqueClass("DialogObject",
            FindClass.create().matcher(ClassMatcher.create()
                .addMethod(MethodMatcher.create().paramTypes(
                    "org.telegram.tgnet.TLRPC$Peer").returnType("long"))
                .addMethod(MethodMatcher.create().paramTypes(
                    "org.telegram.tgnet.TLRPC$InputPeer")
                    .returnType("long"))));
        state.putClass("org.telegram.messenger.DialogObject", dialogObject);

        return state.hasClasses("org.telegram.messenger.FileLoader",
            "org.telegram.messenger.MessagesController",
            "org.telegram.messenger.UserConfig",
            "org.telegram.messenger.NotificationCenter",
            "org.telegram.messenger.AndroidUtilities",
            "org.telegram.messenger.LocaleController",
            "org.telegram.messenger.DialogObject");
    }

    /**
     * Returns false early when the delegate, VideoPlayer, MediaController, PhotoViewer or
     * MessageObject is missing. Once those are found, the result depends only on ExoPlayerImpl;
     * the session and metadata classes are optional.
     */
    private static boolean resolveMediaAndPlayerClasses(ResolverState state) {
        // The player delegate is the interface declaring these four callbacks.
        List<ClassData> delegates = new ArrayList<>();
        // 0x200 is the JVM ACC_INTERFACE flag, and Contains requires that bit to be present in the
        // class modifiers.
        for (ClassData type : state.dex.findClass(FindClass.create().matcher(
            ClassMatcher.create().modifiers(0x200, MatchType.Contains)
                .addMethod(MethodMatcher.create().name("onRenderedFirstFrame"))
                .addMethod(MethodMatcher.create().name("onSurfaceDestroyed"))
                .addMethod(MethodMatcher.create().name("onStateChanged"))
                .addMethod(MethodMatcher.create().name("onVideoSizeChanged"))))) {
            delegates.add(type);
        }
        ClassData delegate = state.putClass(
            "org.telegram.ui.Components.VideoPlayer$VideoPlayerDelegate",
            state.unique(delegates, "VideoPlayerDelegate"));
        if (delegate == null) {
            return false;
        }

        // VideoPlayer is the class holding both a field of the delegate type and a TextureView
        // field, so the delegate must be known first.
        ClassData videoPlayer = state.findUniqueClass("VideoPlayer",
            FindClass.create().matcher(ClassMatcher.create()
                .addFieldForType(delegate.getName())
                .addFieldForType(TextureView.class.getName())));
        state.putClass("org.telegram.ui.Components.VideoPlayer",
            videoPlayer);
        if (videoPlayer == null) {
            return false;
        }

        // These two are looked up by literal name and must both be present before MessageObject
        // can be derived from them.
        ClassData mediaController = state.getClass(
            "org.telegram.messenger.MediaController");
        ClassData photoViewer = state.getClass("org.telegram.ui.PhotoViewer");
        if (!state.hasClasses("org.telegram.messenger.MediaController",
            "org.telegram.ui.PhotoViewer")) {
            return false;
        }

        // MessageObject is an app type held by both MediaController and
        // PhotoViewer that has a TLRPC$Message field.
        ClassData messageObject = state.putClass(
            "org.telegram.messenger.MessageObject",
            resolveMessageObject(state, mediaController, photoViewer));
        if (messageObject == null) {
            return false;
        }

        // The delegate host implements the delegate interface and has a constructor taking
        // (MediaController, int, MessageObject, int[], boolean), which needs all three classes
        // resolved above.
        ClassData delegateHost = state.findUniqueClass(
            "MCVideoPlayerDelegate",
            FindClass.create().matcher(ClassMatcher.create()
                .addInterface(delegate.getName())
                .addMethod(MethodMatcher.create().name("<init>").paramTypes(
                    mediaController.getName(), "int", messageObject.getName(),
                    "int[]", "boolean"))));
        state.putClass("org.telegram.messenger.MCVideoPlayerDelegate",
            delegateHost);

        // PhotoViewer's VideoPlayer subclass overrides onRenderedFirstFrame()
        // and writes a boolean field of PhotoViewer there.
        List<ClassData> playerSubclasses = new ArrayList<>();
        for (ClassData type : state.dex.findClass(FindClass.create().matcher(
            ClassMatcher.create().superClass(videoPlayer.getName())))) {
            // A subclass qualifies only if its no-argument onRenderedFirstFrame writes at least
            // one boolean field declared on PhotoViewer.
            List<MethodData> render = state.methods(type, method ->
                "onRenderedFirstFrame".equals(method.getName())
                    && method.getParamCount() == 0
                    && !state.writeFieldsOf(method, photoViewer.getName(),
                    "boolean").isEmpty());
            if (!render.isEmpty()) {
                playerSubclasses.add(type);
            }
        }
        state.putClass("org.telegram.ui.PhotoViewer$VideoPlayerSubclass",
            state.unique(playerSubclasses, "PhotoViewerVideoPlayerSubclass"));

        // ExoPlayerImpl is the app-typed field of VideoPlayer whose class has
        // getDuration() returning long.
        List<ClassData> exoplayerCandidates = new ArrayList<>();
        // Tracks field types already checked, so a type used by several fields is tested only
        // once.
        Set<String> seen = new HashSet<>();
        for (FieldData field : videoPlayer.getFields()) {
            String type = field.getTypeName();
            // Only app types are considered; fields of platform or library types are skipped.
            if (state.isAppType(type) && seen.add(type)) {
                ClassData candidate = state.getClass(type);
                if (candidate != null && state.hasMethod(candidate,
                    "getDuration", "long")) {
                    exoplayerCandidates.add(candidate);
                }
            }
        }
        state.putClass("androidx.media3.exoplayer.ExoPlayerImpl",
            state.unique(exoplayerCandidates, "ExoPlayerImpl"));

        // The session callback holds a TelegramMediaSession field and uses the
        // shuffle action; the service callback shares its superclass.
        ClassData musicSession = state.putClass(
            "org.telegram.messenger.TelegramMediaSession",
            state.findUniqueClass("TelegramMediaSession",
                FindClass.create().matcher(ClassMatcher.create()
                    .usingStrings(Arrays.asList("TelegramMediaSession",
                        "auto_lastSelectedDialog"), StringMatchType.Equals))));
        // The callback search is built on the session class, so it is skipped and left null when
        // TelegramMediaSession is not found.
        ClassData serviceCallback = musicSession == null ? null : state.putClass(
            "org.telegram.messenger.TelegramMediaSession$SessionCallback",
            state.findUniqueClass("SessionCallback", FindClass.create()
                .matcher(ClassMatcher.create()
                    .addFieldForType(musicSession.getName())
                    .addEqString("org.telegram.android.musicplayer.shuffle"))));
        // The service callback is a sibling class that extends the same superclass and uses the
        // repeat action string. The session callback itself also fits this query, so it is
        // excluded by name.
        if (serviceCallback != null && serviceCallback.getSuperClass() != null) {
            List<ClassData> platformCandidates = new ArrayList<>();
            for (ClassData type : state.dex.findClass(
                FindClass.create().matcher(ClassMatcher.create()
                    .superClass(serviceCallback.getSuperClass().getName())
                    .addEqString("org.telegram.android.musicplayer.repeat")))) {
                if (!type.getName().equals(serviceCallback.getName())) {
                    platformCandidates.add(type);
                }
            }
            state.putClass(
                "org.telegram.messenger.MusicPlayerService$SessionCallback",
                state.unique(platformCandidates, "MusicServiceCallback"));
        }

        // Any class directly extending the platform MediaSession.Callback qualifies here.
        ClassData mediaCallback = state.findUniqueClass("PlatformMediaCallback",
            FindClass.create().matcher(ClassMatcher.create()
                .superClass("android.media.session.MediaSession$Callback")));
        state.putClass(
            "android.support.v4.media.session.MediaSessionCompat$Callback$MediaSessionCallbackApi21",
            mediaCallback);

        // MediaSessionCompat is a non-platform field type of MusicPlayerService
        // with a void method involving PlaybackStateCompat.
        ClassData musicService = state.getClass(
            "org.telegram.messenger.MusicPlayerService");
        // Optional branch: without MusicPlayerService, neither MediaSessionCompat nor its
        // ImplApi21 class is searched for.
        if (musicService != null) {
            List<ClassData> compatCandidates = new ArrayList<>();
            Set<String> fieldTypes = new HashSet<>();
            for (FieldData field : musicService.getFields()) {
                String type = field.getTypeName();
                // Platform field types are skipped, and each remaining type is checked only once.
                if (!state.isPlatformType(type) && fieldTypes.add(type)) {
                    ClassData candidate = state.getClass(type);
                    if (candidate != null && state.hasParamType(candidate,
                        "android.support.v4.media.session.PlaybackStateCompat",
                        "void")) {
                        compatCandidates.add(candidate);
                    }
                }
            }
            ClassData mediaSessionCompat = state.putClass(
                "android.support.v4.media.session.MediaSessionCompat",
                state.unique(compatCandidates, "MediaSessionCompat"));
            // The ImplApi21 search runs only after MediaSessionCompat is found. It matches a class
            // holding both a platform MediaSession field and a MediaSessionCompat$Token field.
            if (mediaSessionCompat != null) {
                ClassData sessionImpl = state.findUniqueClass(
                    "MediaSessionImplApi21", FindClass.create().matcher(
                        ClassMatcher.create()
                            .addFieldForType("android.media.session.MediaSession")
                            .addFieldForType(
                                "android.support.v4.media.session.MediaSessionCompat$Token")));
                state.putClass(
                    "android.support.v4.media.session.MediaSessionCompat$ImplApi21",
                    sessionImpl);
            }
        }

        // The metadata builder holds a Bundle and has a method taking MediaMetadataCompat.
        List<ClassData> baseAudioCandidates = new ArrayList<>();
        for (ClassData type : state.dex.findClass(FindClass.create().matcher(
            ClassMatcher.create().addFieldForType("android.os.Bundle")))) {
            // Any method whose parameters include MediaMetadataCompat qualifies the class; the
            // break keeps each class from being added twice.
            for (MethodData method : type.getMethods()) {
                if (method.getParamTypeNames().contains(
                    "android.support.v4.media.MediaMetadataCompat")) {
                    baseAudioCandidates.add(type);
                    break;
                }
            }
        }
        state.putClass("android.support.v4.media.MediaMetadataCompat$Builder",
            state.unique(baseAudioCandidates, "MediaMetadataCompatBuilder"));

        return state.hasClasses("androidx.media3.exoplayer.ExoPlayerImpl");
    }

    /**
     * MessageObject is derived from the app field types that MediaController and PhotoViewer have
     * in common. A shared type becomes a candidate only if it declares a TLRPC$Message field, and
     * the list is then reduced to a unique match.
     */
    private static ClassData resolveMessageObject(ResolverState state,
                                                  ClassData mediaController,
                                                  ClassData photoViewer) {
        Set<String> viewerTypes = new HashSet<>();
        for (FieldData field : photoViewer.getFields()) {
            if (state.isAppType(field.getTypeName())) {
                viewerTypes.add(field.getTypeName());
            }
        }
        List<ClassData> messageCandidates = new ArrayList<>();
        for (FieldData field : mediaController.getFields()) {
            String type = field.getTypeName();
            // remove both checks that PhotoViewer shares the type and makes sure a type seen again
            // in MediaController's fields is not re-examined.
            if (viewerTypes.remove(type)) {
                // Loads the class straight from the DexKit bridge; a null result means the type is
                // not defined in the searched dex, and it is skipped.
                ClassData candidate = state.dex.getClassData(type);
                if (candidate != null && state.hasFieldOfType(candidate,
                    "org.telegram.tgnet.TLRPC$Message")) {
                    messageCandidates.add(candidate);
                }
            }
        }
        return state.unique(messageCandidates, "MessageObject");
    }
}
