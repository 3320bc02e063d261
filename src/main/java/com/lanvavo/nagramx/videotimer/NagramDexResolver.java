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

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import org.luckypray.dexkit.result.FieldUsingType;
import org.luckypray.dexkit.result.MethodData;
import org.luckypray.dexkit.result.UsingFieldData;
import org.luckypray.dexkit.result.UsingNumberData;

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
        // Contains requires the interface bit to be present in the class modifiers.
        for (ClassData type : state.dex.findClass(FindClass.create().matcher(
            ClassMatcher.create().modifiers(Modifier.INTERFACE, MatchType.Contains)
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
        ClassData sessionCallback = musicSession == null ? null : state.putClass(
            "org.telegram.messenger.TelegramMediaSession$SessionCallback",
            state.findUniqueClass("SessionCallback", FindClass.create()
                .matcher(ClassMatcher.create()
                    .addFieldForType(musicSession.getName())
                    .addEqString("org.telegram.android.musicplayer.shuffle"))));
        // The service callback is a sibling class that extends the same superclass and uses the
        // repeat action string. The session callback itself also fits this query, so it is
        // excluded by name.
        if (sessionCallback != null && sessionCallback.getSuperClass() != null) {
            List<ClassData> serviceCallbackCandidates = new ArrayList<>();
            for (ClassData type : state.dex.findClass(
                FindClass.create().matcher(ClassMatcher.create()
                    .superClass(sessionCallback.getSuperClass().getName())
                    .addEqString("org.telegram.android.musicplayer.repeat")))) {
                if (!type.getName().equals(sessionCallback.getName())) {
                    serviceCallbackCandidates.add(type);
                }
            }
            state.putClass(
                "org.telegram.messenger.MusicPlayerService$SessionCallback",
                state.unique(serviceCallbackCandidates, "MusicServiceCallback"));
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
        List<ClassData> metadataBuilderCandidates = new ArrayList<>();
        for (ClassData type : state.dex.findClass(FindClass.create().matcher(
            ClassMatcher.create().addFieldForType("android.os.Bundle")))) {
            // Any method whose parameters include MediaMetadataCompat qualifies the class; the
            // break keeps each class from being added twice.
            for (MethodData method : type.getMethods()) {
                if (method.getParamTypeNames().contains(
                    "android.support.v4.media.MediaMetadataCompat")) {
                    metadataBuilderCandidates.add(type);
                    break;
                }
            }
        }
        state.putClass("android.support.v4.media.MediaMetadataCompat$Builder",
            state.unique(metadataBuilderCandidates, "MediaMetadataCompatBuilder"));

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

    /*
     * Locates UI classes of the host app inside its dex by their shape (strings they use, superclass,
     * interfaces, method names, field types and counts) and records each hit in the shared
     * ResolverState under a fixed qualified name. The work is one chain: a class found early
     * (ChatActivity, ActionBarMenuItem, AudioPlayerAlert, SpeedIconDrawable, PhotoViewer) supplies
     * names or members used to find later ones, so each dependent step is skipped when what it needs
     * is null. Candidates gathered by loops go through state.unique with a label. putClass,
     * putFieldClass, putReturnClass and putMethod record a result and also return it, so the return
     * value is what later steps null-check.
     */
    /**
     * The order of steps matters because later matchers embed names from earlier results; for
     * example the Theme query needs the ResourcesProvider name, and the ItemOptions query needs
     * the popup layout name read from ActionBarMenuItem.
     */
    private static void resolveUiClasses(ResolverState state) {
        // ChatActivity is matched by two strings it references, each compared with Equals rather
        // than as a substring.
        ClassData chatActivity = state.putClass("org.telegram.ui.ChatActivity", state.findUniqueClass("ChatActivity", FindClass.create().matcher(ClassMatcher.create().usingStrings(Arrays.asList("ChatActivity didReceiveNewMessages start", "PreviewForwardMessagesCount"), StringMatchType.Equals))));
        // BaseFragment is not searched for; it is ChatActivity's direct superclass, and it stays
        // null when either of them is missing.
        ClassData baseFragment = chatActivity == null || chatActivity.getSuperClass() == null ? null : state.putClass("org.telegram.ui.ActionBar.BaseFragment", chatActivity.getSuperClass());
        // ActionBar and the ResourcesProvider interface are taken from the declared types of
        // BaseFragment's fields named actionBar and resourceProvider.
        ClassData actionBar = baseFragment == null ? null : state.putFieldClass("org.telegram.ui.ActionBar.ActionBar", baseFragment, "actionBar");
        ClassData resourcesProvider = baseFragment == null ? null : state.putFieldClass("org.telegram.ui.ActionBar.Theme$ResourcesProvider", baseFragment, "resourceProvider");
        // ThemeColors depends on nothing earlier and is found from two exact strings alone.
        state.putClass("org.telegram.ui.ActionBar.ThemeColors", state.findUniqueClass("ThemeColors", FindClass.create().matcher(ClassMatcher.create().usingStrings(Arrays.asList("wallpaperFileOffset", "dialogBackground"), StringMatchType.Equals))));
        if (resourcesProvider != null) {
            List<ClassData> providers = new ArrayList<>();
            // Every class implementing ResourcesProvider is scanned, and each is added at most
            // once thanks to the break below.
            for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().addInterface(resourcesProvider.getName())))) {
                // The dark theme provider is recognised by two color constants it uses
                for (MethodData method : clazz.getMethods()) {
                    if (state.hasInt(method, 0xB2000000) && state.hasInt(method, 0xC1000000)) {
                        providers.add(clazz);
                        break;
                    }
                }
            }
            // If several implementations use both constants, the choice is left to state.unique.
            state.putClass("org.telegram.ui.Stories.DarkThemeResourceProvider", state.unique(providers, "DarkThemeResourceProvider"));
            // Theme is the class owning a static method (int, ResourcesProvider) returning
            // java.lang.Integer; Contains lets other modifiers sit beside static, but the boxed
            // return type means a method returning primitive int does not match.
            state.putClass("org.telegram.ui.ActionBar.Theme", state.findUniqueClass("Theme", FindClass.create().matcher(ClassMatcher.create().addMethod(MethodMatcher.create().modifiers(Modifier.STATIC, MatchType.Contains).paramTypes("int", resourcesProvider.getName()).returnType(Integer.class.getName())))));
        }

        // ActionBarMenuItem must extend FrameLayout directly and declare getIconView,
        // getPopupLayout and setShowedFromBottom.
        ClassData actionBarMenuItem = state.putClass(
            "org.telegram.ui.ActionBar.ActionBarMenuItem",
            state.findUniqueClass("ActionBarMenuItem", FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.FrameLayout").addMethod(MethodMatcher.create().name("getIconView")).addMethod(MethodMatcher.create().name("getPopupLayout")).addMethod(MethodMatcher.create().name("setShowedFromBottom"))))
        );
        // Fallback name for the popup layout, kept when ActionBarMenuItem is not found or has no
        // zero-argument getPopupLayout; it feeds the ItemOptions field-type query further down.
        String popupLayoutClassName = "org.telegram.ui.ActionBar.ActionBarPopupWindow$ActionBarPopupWindowLayout";
        if (actionBarMenuItem != null) {
            List<ClassData> menus = new ArrayList<>();
            for (FieldData field : actionBarMenuItem.getFields()) {
                String typeName = field.getTypeName();
                // Only final fields whose type belongs to the app are considered; a candidate is
                // kept when its direct superclass is LinearLayout.
                if (Modifier.isFinal(field.getModifiers()) && state.isAppType(typeName)) {
                    ClassData clazz = state.getClass(typeName);
                    if (clazz != null && clazz.getSuperClass() != null && "android.widget.LinearLayout".equals(clazz.getSuperClass().getName())) {
                        menus.add(clazz);
                    }
                }
            }
            state.putClass("org.telegram.ui.ActionBar.ActionBarMenu", state.unique(menus, "ActionBarMenu"));
            // RLottieImageView is recorded as the return type of ActionBarMenuItem.getIconView.
            state.putReturnClass("org.telegram.ui.Components.RLottieImageView", actionBarMenuItem, "getIconView");
            for (MethodData method : actionBarMenuItem.getMethods()) {
                // Only the zero-argument getPopupLayout counts, and the first one found sets the
                // popup layout name.
                if ("getPopupLayout".equals(method.getName()) && method.getParamCount() == 0) {
                    popupLayoutClassName = method.getReturnTypeName();
                    break;
                }
            }
        }
        // ActionBarMenuSubItem is found on its own from a FrameLayout superclass and four method
        // names.
        state.putClass(
            "org.telegram.ui.ActionBar.ActionBarMenuSubItem",
            state.findUniqueClass("ActionBarMenuSubItem", FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.FrameLayout").addMethod(MethodMatcher.create().name("setSubtext")).addMethod(MethodMatcher.create().name("setSelectorColor")).addMethod(MethodMatcher.create().name("setRightIcon")).addMethod(MethodMatcher.create().name("setCheckColor"))))
        );

        // AudioPlayerCell needs a field of type RadialProgress2 besides the three named methods.
        ClassData audioPlayerCell = state.putClass(
            "org.telegram.ui.Cells.AudioPlayerCell",
            state.findUniqueClass("AudioPlayerCell", FindClass.create().matcher(ClassMatcher.create().addFieldForType("org.telegram.ui.Components.RadialProgress2").addMethod(MethodMatcher.create().name("getMessageObject")).addMethod(MethodMatcher.create().name("getObserverTag")).addMethod(MethodMatcher.create().name("updateColors"))))
        );
        // AudioPlayerAlert is queried only after the cell is known, because one of its methods
        // must invoke a method declared in AudioPlayerCell.
        ClassData audioPlayerAlert = audioPlayerCell == null
            ? null
            : state.putClass(
                "org.telegram.ui.Components.AudioPlayerAlert",
                state.findUniqueClass("AudioPlayerAlert", FindClass.create().matcher(ClassMatcher.create().addMethod(MethodMatcher.create().name("getObserverTag")).addMethod(MethodMatcher.create().name("didReceivedNotification")).addMethod(MethodMatcher.create().name("onBackPressed")).addMethod(MethodMatcher.create().addInvoke(MethodMatcher.create().declaredClass(audioPlayerCell.getName())))))
            );
        if (audioPlayerAlert != null && audioPlayerAlert.getSuperClass() != null) {
            // BottomSheet is recorded as AudioPlayerAlert's direct superclass.
            state.putClass("org.telegram.ui.ActionBar.BottomSheet", audioPlayerAlert.getSuperClass());
        }

        // NumberPicker is matched as a direct LinearLayout subclass with four picker methods.
        state.putClass(
            "org.telegram.ui.Components.NumberPicker",
            state.findUniqueClass("NumberPicker", FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.LinearLayout").addMethod(MethodMatcher.create().name("getValue")).addMethod(MethodMatcher.create().name("setAllItemsCount")).addMethod(MethodMatcher.create().name("setWrapSelectorWheel")).addMethod(MethodMatcher.create().name("setMaxValue"))))
        );

        ClassData seekBarView = state.putClass(
            "org.telegram.ui.Components.SeekBarView",
            state.findUniqueClass("SeekBarView", FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.FrameLayout").addMethod(MethodMatcher.create().name("setDelegate")).addMethod(MethodMatcher.create().name("setReportChanges")).addMethod(MethodMatcher.create().name("setOuterColor")).addMethod(MethodMatcher.create().name("setInnerColor"))))
        );
        if (seekBarView != null) {
            for (MethodData method : seekBarView.getMethods()) {
                if ("setDelegate".equals(method.getName()) && method.getParamCount() == 1) {
                    // The delegate interface is the declared type of the single parameter of the
                    // first one-argument setDelegate.
                    state.putClass("org.telegram.ui.Components.SeekBarView$SeekBarViewDelegate", state.getClass(method.getParamTypeNames().get(0)));
                    break;
                }
            }
        }

        List<ClassData> backupImageViews = new ArrayList<>();
        // Among View subclasses with these three methods, only one that declares exactly two
        // ImageReceiver fields is kept; a class with one or three such fields is dropped.
        for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().superClass("android.view.View").addMethod(MethodMatcher.create().name("setRoundRadius")).addMethod(MethodMatcher.create().name("getImageReceiver")).addMethod(MethodMatcher.create().name("setImageDrawable"))))) {
            int imageReceivers = 0;
            for (FieldData field : clazz.getFields()) {
                if ("org.telegram.messenger.ImageReceiver".equals(field.getTypeName())) {
                    imageReceivers++;
                }
            }
            if (imageReceivers == 2) {
                backupImageViews.add(clazz);
            }
        }
        state.putClass("org.telegram.ui.Components.BackupImageView", state.unique(backupImageViews, "BackupImageView"));

        // SpeedIconDrawable extends Drawable, implements Drawable.Callback and uses the string "X"
        // as an exact constant.
        ClassData speedIconDrawable = state.putClass(
            "org.telegram.ui.Components.SpeedIconDrawable",
            state.findUniqueClass("SpeedIconDrawable", FindClass.create().matcher(ClassMatcher.create().superClass("android.graphics.drawable.Drawable").addInterface("android.graphics.drawable.Drawable$Callback").addEqString("X")))
        );
        if (speedIconDrawable != null) {
            List<ClassData> animatedTextDrawables = new ArrayList<>();
            for (FieldData field : speedIconDrawable.getFields()) {
                // Any field of app type other than SpeedIconDrawable itself becomes an
                // AnimatedTextDrawable candidate, so a second such field type adds a second
                // candidate for unique to settle.
                if (state.isAppType(field.getTypeName()) && !field.getTypeName().equals(speedIconDrawable.getName())) {
                    ClassData clazz = state.getClass(field.getTypeName());
                    if (clazz != null) {
                        animatedTextDrawables.add(clazz);
                    }
                }
            }
            state.putClass("org.telegram.ui.Components.AnimatedTextDrawable", state.unique(animatedTextDrawables, "AnimatedTextDrawable"));
        }

        // Stays null unless both AudioPlayerAlert and SpeedIconDrawable were found, and the
        // PhotoProgressView step below needs it.
        ClassData playPauseDrawable = null;
        if (audioPlayerAlert != null && speedIconDrawable != null) {
            List<ClassData> playPauseDrawables = new ArrayList<>();
            for (FieldData field : audioPlayerAlert.getFields()) {
                String typeName = field.getTypeName();
                // SpeedIconDrawable is excluded by name, since it is also a Drawable field type of
                // the alert.
                if (state.isAppType(typeName) && !typeName.equals(speedIconDrawable.getName())) {
                    ClassData clazz = state.getClass(typeName);
                    // A candidate's direct superclass must be Drawable and it must have exactly
                    // one instance method taking (boolean, boolean); two such overloads give a
                    // count of 2 and drop the class.
                    if (clazz != null && clazz.getSuperClass() != null && Drawable.class.getName().equals(clazz.getSuperClass().getName()) && state.methods(clazz, method -> !state.isStatic(method) && method.getParamTypeNames().equals(Arrays.asList("boolean", "boolean"))).size() == 1) {
                        playPauseDrawables.add(clazz);
                    }
                }
            }
            playPauseDrawable = state.putClass("org.telegram.ui.Components.PlayPauseDrawable", state.unique(playPauseDrawables, "PlayPauseDrawable"));
        }

        List<ClassData> itemOptions = new ArrayList<>();
        // ItemOptions candidates extend Object directly and hold a field of the popup layout type
        // found earlier.
        for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().superClass("java.lang.Object").addFieldForType(popupLayoutClassName)))) {
            for (MethodData method : clazz.getMethods()) {
                // A class qualifies by having an instance, no-argument method whose invoked method
                // names contain showAtLocation.
                if (!state.isStatic(method) && method.getParamCount() == 0 && state.invokesNameContains(method, "showAtLocation")) {
                    itemOptions.add(clazz);
                    break;
                }
            }
        }
        ClassData itemOptionsClass = state.putClass("org.telegram.ui.Components.ItemOptions", state.unique(itemOptions, "ItemOptions"));
        if (itemOptionsClass != null) {
            for (FieldData field : itemOptionsClass.getFields()) {
                ClassData clazz = state.getClass(field.getTypeName());
                // ActionBarPopupWindow is the middle class of a field type's chain: for a field of
                // type X where X extends Y and Y extends PopupWindow, Y is recorded, and the first
                // such field wins.
                if (clazz != null && clazz.getSuperClass() != null && clazz.getSuperClass().getSuperClass() != null && "android.widget.PopupWindow".equals(clazz.getSuperClass().getSuperClass().getName())) {
                    state.putClass("org.telegram.ui.ActionBar.ActionBarPopupWindow", clazz.getSuperClass());
                    break;
                }
            }
        }

        // PhotoViewer and MessageObject are looked up by their plain names, not by shape.
        ClassData photoViewer = state.getClass("org.telegram.ui.PhotoViewer");
        if (photoViewer != null && playPauseDrawable != null) {
            List<ClassData> photoProgressViews = new ArrayList<>();
            for (FieldData field : photoViewer.getFields()) {
                String typeName = field.getTypeName();
                if (state.isArrayOfAppType(typeName)) {
                    // Dropping the last two characters removes the trailing "[]", so a field of
                    // type "p.Q[]" is checked as class "p.Q".
                    ClassData clazz = state.getClass(typeName.substring(0, typeName.length() - 2));
                    if (clazz != null && state.hasFieldOfType(clazz, playPauseDrawable.getName())) {
                        photoProgressViews.add(clazz);
                    }
                }
            }
            state.putClass("org.telegram.ui.PhotoViewer$PhotoProgressView", state.unique(photoProgressViews, "PhotoProgressView"));
        }

        ClassData messageObject = state.getClass("org.telegram.messenger.MessageObject");
        if (photoViewer != null && messageObject != null && chatActivity != null) {
            // openPhoto is the instance method with six parameters returning boolean whose first
            // five are (MessageObject, ChatActivity, long, long, long); its sixth parameter gives
            // the provider type.
            MethodData openPhoto = state.unique(
                state.methods(photoViewer, method -> !state.isStatic(method) && method.getParamCount() == 6 && "boolean".equals(method.getReturnTypeName()) && method.getParamTypeNames().subList(0, 5).equals(Arrays.asList(messageObject.getName(), chatActivity.getName(), "long", "long", "long"))),
                "PV.openPhoto"
            );
            if (openPhoto != null) {
                state.putMethod("pv.openPhoto", openPhoto);
                String providerTypeName = openPhoto.getParamTypeNames().get(5);
                ClassData providerClass = state.getClass(providerTypeName);
                // The set holds the provider type plus its direct interfaces, so openPhotoList may
                // declare its sixth parameter as either the class or one of those interfaces.
                Set<String> providerNames = new HashSet<>();
                providerNames.add(providerTypeName);
                if (providerClass != null) {
                    for (ClassData iface : providerClass.getInterfaces()) {
                        providerNames.add(iface.getName());
                    }
                }
                // openPhotoList has the same shape as openPhoto but starts with (ArrayList, int,
                // long, long, long).
                MethodData openPhotoList = state.putMethod("pv.openPhotoList", state.unique(
                    state.methods(photoViewer, method -> !state.isStatic(method) && method.getParamCount() == 6 && "boolean".equals(method.getReturnTypeName()) && method.getParamTypeNames().subList(0, 5).equals(Arrays.asList(ArrayList.class.getName(), "int", "long", "long", "long")) && providerNames.contains(method.getParamTypeNames().get(5))),
                    "PV.openPhotoList"
                ));

                List<ClassData> providers = new ArrayList<>();
                // EmptyPhotoViewerProvider candidates extend the provider type directly, declare
                // no fields and have a no-argument constructor.
                for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().superClass(providerTypeName).fieldCount(0)))) {
                    for (MethodData method : clazz.getMethods()) {
                        if (method.isConstructor() && method.getParamCount() == 0) {
                            providers.add(clazz);
                            break;
                        }
                    }
                }
                // Nothing is recorded for EmptyPhotoViewerProvider when no candidate was found.
                if (!providers.isEmpty()) {
                    state.putClass("org.telegram.ui.PhotoViewer$EmptyPhotoViewerProvider", state.unique(providers, "EmptyPhotoViewerProvider"));
                }

                if (openPhotoList != null && providerClass != null) {
                    // The second argument is the class named by openPhotoList's sixth parameter,
                    // which may be the provider class itself or one of its interfaces.
                    resolvePhotoProviderDefaults(state, providerClass, state.getClass(openPhotoList.getParamTypeNames().get(5)));
                }
            }

            List<ClassData> frameLayoutDrawers = new ArrayList<>();
            // FrameLayoutDrawer is a FrameLayout subclass holding a PhotoViewer field and
            // declaring dispatchDraw and onDraw; it is searched only inside this PhotoViewer,
            // MessageObject and ChatActivity guard.
            for (ClassData clazz : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create().superClass("android.widget.FrameLayout").addFieldForType("org.telegram.ui.PhotoViewer").addMethod(MethodMatcher.create().name("dispatchDraw")).addMethod(MethodMatcher.create().name("onDraw"))))) {
                frameLayoutDrawers.add(clazz);
            }
            state.putClass("org.telegram.ui.PhotoViewer$FrameLayoutDrawer", state.unique(frameLayoutDrawers, "FrameLayoutDrawer"));
        }

        // Runs only when both ActionBar and AudioPlayerAlert were resolved; the alert's name is
        // embedded in the matcher, which requires a method invoking a method declared in
        // AudioPlayerAlert.
        if (actionBar != null && audioPlayerAlert != null) {
            state.putClass(
                "org.telegram.ui.Components.FragmentContextView$OnClickHelper",
                state.findUniqueClass("FCVOnClick", FindClass.create().matcher(ClassMatcher.create().addInterface("android.view.View$OnClickListener").addFieldForType("org.telegram.ui.Components.FragmentContextView").addMethod(MethodMatcher.create().addInvoke(MethodMatcher.create().declaredClass(audioPlayerAlert.getName())))))
            );
        }
    }

    /*
     * Finds members of the host app's video player, photo viewer, photo progress view, media
     * controller and message classes by their shape and behaviour, not by their names, and registers
     * each one under a short string key in the shared ResolverState. Each lookup filters a class's
     * methods or fields by static modifier, parameter and return types, calls made, fields read or
     * written, or string constants used, then passes the list to unique with the key. Members found
     * early, such as the release, duration, seek, pause and play methods, become anchors that narrow
     * later searches, so the order of the statements matters.
     */
    // Looks up video player, photo viewer, media controller and message members by their
    // signatures and registers the ones it finds.
    private static boolean resolvePlayerAndPhotoMembers(ResolverState state) {
        // Classes are looked up by full binary name, so nested types use the Outer$Inner form.
        // Some of these classes are null-checked further down before use, and the lookups that
        // depend on them are skipped.
        ClassData videoPlayer = state.getClass("org.telegram.ui.Components.VideoPlayer");
        ClassData videoPlayerDelegate = state.getClass("org.telegram.ui.Components.VideoPlayer$VideoPlayerDelegate");
        ClassData exoPlayer = state.getClass("androidx.media3.exoplayer.ExoPlayerImpl");
        ClassData photoViewer = state.getClass("org.telegram.ui.PhotoViewer");
        ClassData viewerPlayerSubclass = state.getClass("org.telegram.ui.PhotoViewer$VideoPlayerSubclass");
        ClassData photoProgressViewClass = state.getClass("org.telegram.ui.PhotoViewer$PhotoProgressView");
        ClassData messageObject = state.getClass("org.telegram.messenger.MessageObject");
        ClassData mediaController = state.getClass("org.telegram.messenger.MediaController");
        ClassData pipRoundVideoView = state.getClass("org.telegram.ui.Components.PipRoundVideoView");
        ClassData sharedConfig = state.getClass("org.telegram.messenger.SharedConfig");
        ClassData actionBarMenuItem = state.getClass("org.telegram.ui.ActionBar.ActionBarMenuItem");
        ClassData actionBarMenuSubItem = state.getClass("org.telegram.ui.ActionBar.ActionBarMenuSubItem");
        ClassData baseFragment = state.getClass("org.telegram.ui.ActionBar.BaseFragment");
        ClassData resourcesProvider = state.getClass("org.telegram.ui.ActionBar.Theme$ResourcesProvider");
        ClassData launchActivity = state.getClass("org.telegram.ui.LaunchActivity");
        // The release method is the photo viewer's instance void(boolean) method that calls a
        // ()long method on the video player and writes exactly one video-player-typed field of the
        // viewer. It is not registered. It only narrows the duration and position candidates and
        // is passed on to resolveViewerPlaybackFields.
        MethodData releasePlayer = state.unique(state.methods(photoViewer, method -> !state.isStatic(method)
                && method.getParamTypeNames().equals(Collections.singletonList("boolean"))
                && "void".equals(method.getReturnTypeName())
                && state.invokes(method, videoPlayer.getName(), null, "()long")
                && state.writeFieldsOf(method, photoViewer.getName(), videoPlayer.getName()).size() == 1), "pv.releasePlayer");
        // The duration getter is a no-argument long method of the video player that calls
        // ExoPlayerImpl.getDuration().
        List<MethodData> durationCandidates = state.methods(videoPlayer, method -> !state.isStatic(method)
                && method.getParamCount() == 0 && "long".equals(method.getReturnTypeName())
                && state.invokes(method, exoPlayer.getName(), "getDuration", "()long"));
        // The list is pruned only when several methods match and the release method is known. For
        // example, if three getters match and release calls just one of them, one is left and
        // unique can pick it. Otherwise the list goes to unique unchanged.
        if (durationCandidates.size() > 1 && releasePlayer != null) {
            durationCandidates.removeIf(method -> !state.invokesMethod(releasePlayer, method));
        }
        // The returned method is kept as the anchor for the exoPlayer field lookup further down.
        MethodData getDuration = state.putMethod("vp.getDuration", state.unique(durationCandidates, "vp.getDuration"));
        // The position getter has the same ()long shape as the duration getter, but it must touch
        // ExoPlayerImpl without calling getDuration. That test is what tells the two getters
        // apart.
        List<MethodData> currentPositionCandidates = state.methods(videoPlayer, method -> !state.isStatic(method)
                && method.getParamCount() == 0 && "long".equals(method.getReturnTypeName())
                && state.invokesClass(method, exoPlayer.getName())
                && !state.invokes(method, exoPlayer.getName(), "getDuration", "()long"));
        // This uses the same narrowing rule as the duration candidates: the release method must
        // call the getters that are kept.
        if (currentPositionCandidates.size() > 1 && releasePlayer != null) {
            currentPositionCandidates.removeIf(method -> !state.invokesMethod(releasePlayer, method));
        }
        MethodData getCurrentPosition = state.putMethod("vp.getCurrentPosition", state.unique(currentPositionCandidates, "vp.getCurrentPosition"));
        // The two-argument seek, (long, boolean)void, is accepted if it calls any (int,long)void
        // method or an ExoPlayerImpl (long)void method, so either form of seek call in its body
        // qualifies.
        MethodData seekTo2 = state.putMethod("vp.seekTo2", state.unique(state.methods(videoPlayer,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Arrays.asList("long", "boolean"))
                        && "void".equals(method.getReturnTypeName())
                        && (state.invokesDescriptor(method, "(int,long)void")
                        || state.invokes(method, exoPlayer.getName(), null, "(long)void"))), "vp.seekTo2"));
        // The one-argument seek is the non-final (long) method that calls seekTo2, so it must be
        // resolved after seekTo2. The onActionClick and seekToProgress lookups later use it as
        // their anchor.
        MethodData seekTo = state.putMethod("vp.seekTo", state.unique(state.methods(videoPlayer,
                method -> !state.isStatic(method) && !Modifier.isFinal(method.getModifiers())
                        && method.getParamTypeNames().equals(Collections.singletonList("long"))
                        && state.invokesMethod(method, seekTo2)), "vp.seekTo"));
        // isPlaying is a no-argument boolean method that calls an ExoPlayerImpl ()boolean method,
        // as checked by invokesReturn.
        List<MethodData> isPlayingCandidates = state.methods(videoPlayer,
                method -> !state.isStatic(method) && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesReturn(method, exoPlayer.getName(), "()boolean"));
        MethodData isPlaying = state.putMethod("vp.isPlaying", state.unique(isPlayingCandidates, "vp.isPlaying"));
        // The delegate field is matched only by its declared type, which must be exactly the
        // VideoPlayerDelegate name.
        List<FieldData> delegateFields = state.fields(videoPlayer, field -> videoPlayerDelegate.getName().equals(field.getTypeName()));
        state.putField("vp.delegate", state.unique(delegateFields, "vp.delegate"));
        // This state callback takes (int, boolean) and forwards to the delegate's onStateChanged
        // with the arguments in (boolean, int) order. It stays local and is used only to find the
        // two ExoPlayerImpl getters it calls.
        MethodData stateChanged = state.unique(state.methods(videoPlayer, method -> !state.isStatic(method)
                && method.getParamTypeNames().equals(Arrays.asList("int", "boolean")) && "void".equals(method.getReturnTypeName())
                && state.invokes(method, videoPlayerDelegate.getName(), "onStateChanged", "(boolean,int)void")), "vp.onPlayerStateChanged");
        // The play and pause filters are identical except for the
        // Handler.removeCallbacksAndMessages call. Pause must make that call and play must not, so
        // no method can satisfy both filters. Both also require at least two field reads and
        // exactly one field write.
        MethodData play = state.putMethod("vp.play", state.unique(state.methods(videoPlayer, method -> !state.isStatic(method)
                && !Modifier.isFinal(method.getModifiers()) && method.getParamCount() == 0
                && "void".equals(method.getReturnTypeName())
                && state.readFields(method).size() >= 2
                && state.writeFields(method).size() == 1
                && state.invokesParamReturn(method, exoPlayer.getName(), "(boolean)void")
                && !state.invokes(method, "android.os.Handler", "removeCallbacksAndMessages", "(java.lang.Object)void")), "vp.play"));
        MethodData pause = state.putMethod("vp.pause", state.unique(state.methods(videoPlayer, method -> !state.isStatic(method)
                && !Modifier.isFinal(method.getModifiers()) && method.getParamCount() == 0
                && "void".equals(method.getReturnTypeName())
                && state.readFields(method).size() >= 2
                && state.writeFields(method).size() == 1
                && state.invokesParamReturn(method, exoPlayer.getName(), "(boolean)void")
                && state.invokes(method, "android.os.Handler", "removeCallbacksAndMessages", "(java.lang.Object)void")), "vp.pause"));
        // setLooping takes a single boolean, writes exactly one field and calls an ExoPlayerImpl
        // method with an (int)void signature. Its written boolean field is read back below as
        // vp.looping.
        List<MethodData> looping = state.methods(videoPlayer, method -> !state.isStatic(method)
                && method.getParamTypeNames().equals(Collections.singletonList("boolean"))
                && "void".equals(method.getReturnTypeName())
                && state.writeFields(method).size() == 1
                && state.invokesParamReturn(method, exoPlayer.getName(), "(int)void"));
        MethodData setLooping = state.putMethod("vp.setLooping", state.unique(looping, "vp.setLooping"));
        // The stream type setter is any void(int) instance method that touches ExoPlayerImpl.
        List<MethodData> streamType = state.methods(videoPlayer, method -> !state.isStatic(method)
                && method.getParamTypeNames().equals(Collections.singletonList("int"))
                && "void".equals(method.getReturnTypeName())
                && state.invokesClass(method, exoPlayer.getName()));
        state.putMethod("vp.setStreamType", state.unique(streamType, "vp.setStreamType"));
        // The texture and surface view setters are matched only by their single parameter type, so
        // any return type is accepted.
        state.putMethod("vp.setTextureView", state.unique(state.methods(videoPlayer, method -> !state.isStatic(method)
                && method.getParamTypeNames().equals(Collections.singletonList(TextureView.class.getName()))), "vp.setTextureView"));
        state.putMethod("vp.setSurfaceView", state.unique(state.methods(videoPlayer, method -> !state.isStatic(method)
                && method.getParamTypeNames().equals(Collections.singletonList(SurfaceView.class.getName()))), "vp.setSurfaceView"));
        // setVolume is the void(float) method that calls an ExoPlayerImpl (float)void method. The
        // updateVolume lookup in the media controller later uses it as its anchor.
        MethodData setVolume = state.putMethod("vp.setVolume", state.unique(state.methods(videoPlayer, method -> !state.isStatic(method)
                && method.getParamTypeNames().equals(Collections.singletonList("float"))
                && "void".equals(method.getReturnTypeName())
                && state.invokesParamReturn(method, exoPlayer.getName(), "(float)void")), "vp.setVolume"));
        // The speed setter also takes one float and touches ExoPlayerImpl. It is kept apart from
        // setVolume only because it does not make the (float)void call that setVolume requires.
        List<MethodData> playbackSpeedCandidates = state.methods(videoPlayer, method -> !state.isStatic(method)
                && method.getParamTypeNames().equals(Collections.singletonList("float"))
                && "void".equals(method.getReturnTypeName())
                && state.invokesClass(method, exoPlayer.getName())
                && !state.invokesParamReturn(method, exoPlayer.getName(), "(float)void"));
        state.putMethod("vp.setPlaybackSpeed", state.unique(playbackSpeedCandidates, "vp.setPlaybackSpeed"));
        // Both view fields are matched by their exact declared type name, so a field declared as a
        // subclass would not match.
        state.putField("vp.textureView", state.unique(state.fields(videoPlayer, field -> TextureView.class.getName().equals(field.getTypeName())), "vp.textureView"));
        state.putField("vp.surfaceView", state.unique(state.fields(videoPlayer, field -> SurfaceView.class.getName().equals(field.getTypeName())), "vp.surfaceView"));
        if (setLooping != null) {
            // vp.looping is the boolean VideoPlayer field that setLooping writes. It is skipped
            // when setLooping was not resolved.
            state.putField("vp.looping", state.unique(state.writeFieldsOf(setLooping, videoPlayer.getName(), "boolean"), "vp.looping"));
        }
        if (getDuration != null) {
            // The ExoPlayerImpl instance field is the one of that type that the duration getter
            // reads.
            state.putField("vp.exoPlayer", state.unique(state.readFieldsOf(getDuration, videoPlayer.getName(), exoPlayer.getName()), "vp.exoPlayer"));
        }
        if (stateChanged != null) {
            // From the ExoPlayerImpl methods the state callback calls, filtered with 0 and a
            // return type, the int-returning one is registered as the playback state getter and
            // the boolean one as the play-when-ready getter.
            state.putMethod("exo.getPlaybackState", state.unique(state.invokedMethods(stateChanged, exoPlayer.getName(), 0, "int"), "exo.getPlaybackState"));
            state.putMethod("exo.getPlayWhenReady", state.unique(state.invokedMethods(stateChanged, exoPlayer.getName(), 0, "boolean"), "exo.getPlayWhenReady"));
        }
        // This is declared without a value so that both branches assign it. It stays null when the
        // progress view class is missing, and that null in turn skips the updatePlayerState
        // lookup.
        MethodData setIndexedAlpha;
        if (photoProgressViewClass != null) {
            // The two progress view setters are told apart only by their parameter lists: (int,
            // boolean, boolean) for the background state and (int, float, boolean) for the indexed
            // alpha.
            state.putMethod("ppv.setBackgroundState", state.unique(state.methods(photoProgressViewClass,
                    method -> !state.isStatic(method)
                            && method.getParamTypeNames().equals(Arrays.asList("int", "boolean", "boolean"))), "ppv.setBackgroundState"));
            setIndexedAlpha = state.putMethod("ppv.setIndexedAlpha", state.unique(state.methods(photoProgressViewClass,
                    method -> !state.isStatic(method)
                            && method.getParamTypeNames().equals(Arrays.asList("int", "float", "boolean"))), "ppv.setIndexedAlpha"));
            // The background state setter is fetched again from the entry stored under its key
            // through getMethodBySpec, and only when that key exists. Its int read of the progress
            // view class becomes ppv.backgroundState.
            MethodData backgroundState = state.methods.containsKey("ppv.setBackgroundState")
                    ? state.getMethodBySpec(photoProgressViewClass, state.methods.get("ppv.setBackgroundState"))
                    : null;
            if (backgroundState != null) {
                state.putField("ppv.backgroundState", state.unique(state.readFieldsOf(backgroundState, photoProgressViewClass.getName(), "int"), "ppv.backgroundState"));
            }
            // The array field's type name is built by adding "[]" to the progress view class name,
            // to match how array field types are named.
            state.putField("pv.photoProgressViews", state.unique(state.fields(photoViewer, field -> field.getTypeName()
                    .equals(photoProgressViewClass.getName() + "[]")), "pv.photoProgressViews"));
        } else {
            setIndexedAlpha = null;
        }
        // getInstance is the static no-argument factory that returns a PhotoViewer and calls its
        // no-argument constructor.
        state.putMethod("pv.getInstance", state.unique(state.methods(photoViewer, method -> state.isStatic(method)
                && method.getParamCount() == 0 && photoViewer.getName().equals(method.getReturnTypeName())
                && state.invokes(method, photoViewer.getName(), "<init>", "()void")), "pv.getInstance"));
        // The static field whose type is PhotoViewer itself is kept local. It is the anchor for
        // hasInstance, a static boolean method that reads exactly one field, and that field must
        // be this one.
        FieldData instanceField = state.unique(state.fields(photoViewer, field -> state.isStatic(field)
                && photoViewer.getName().equals(field.getTypeName())), "pv.instanceField");
        if (instanceField != null) {
            state.putMethod("pv.hasInstance", state.unique(state.methods(photoViewer, method -> state.isStatic(method)
                    && method.getParamCount() == 0
                    && "boolean".equals(method.getReturnTypeName())
                    && state.readFields(method).size() == 1
                    && state.readsField(method, instanceField)), "pv.hasInstance"));
        }
        // setParentActivity is only searched when both BaseFragment and Theme$ResourcesProvider
        // resolved, because both names are part of its parameter list.
        if (baseFragment != null && resourcesProvider != null) {
            state.putMethod("pv.setParentActivity", state.unique(state.methods(photoViewer,
                    method -> !state.isStatic(method)
                            && method.getParamTypeNames().equals(Arrays.asList(Activity.class.getName(),
                            baseFragment.getName(), resourcesProvider.getName()))), "pv.setParentActivity"));
        }
        // updatePlayerState must call both isPlaying and the indexed alpha setter. Without the
        // alpha setter, the lookup is skipped and updatePlayerState stays null.
        MethodData updatePlayerState = setIndexedAlpha != null ? state.putMethod("pv.updatePlayerState",
                state.unique(state.methods(photoViewer, method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Arrays.asList("int", "boolean"))
                        && state.invokesMethod(method, isPlaying)
                        && state.invokesMethod(method, setIndexedAlpha)), "pv.updatePlayerState")) : null;
        if (updatePlayerState != null) {
            // The MessageObject field that updatePlayerState reads becomes the current message
            // field. The same method later supplies the caption field.
            state.putField("pv.currentMessage", state.unique(state.readFieldsOf(updatePlayerState, photoViewer.getName(), messageObject.getName()), "pv.currentMessage"));
        }
        // A method counts as a copy site when it builds an ArrayList from a Collection and reads
        // exactly one ArrayList field of PhotoViewer. That field is kept only if the method also
        // constructs some other class that holds a PhotoViewer-typed field.
        List<FieldData> imagesArrCandidates = new ArrayList<>();
        for (MethodData method : photoViewer.getMethods()) {
            if (!state.invokes(method, ArrayList.class.getName(), "<init>", "(java.util.Collection)void")) {
                continue;
            }
            // Methods that read zero or several ArrayList fields of PhotoViewer are skipped, so
            // each candidate field has one unambiguous source method.
            List<FieldData> reads = state.readFieldsOf(method, photoViewer.getName(), ArrayList.class.getName());
            if (reads.size() != 1) {
                continue;
            }
            for (MethodData invoked : state.invokedMethods(method)) {
                if (!"<init>".equals(invoked.getName())) {
                    continue;
                }
                // Constructors of PhotoViewer itself are ignored. So are classes the state cannot
                // resolve, because getClass may return null.
                ClassData innerClass = state.getClass(invoked.getDeclaredClassName());
                if (innerClass != null && !innerClass.getName().equals(photoViewer.getName())
                        && state.hasFieldOfType(innerClass, photoViewer.getName())) {
                    imagesArrCandidates.add(reads.get(0));
                    // The break stops after the first qualifying constructor, so one method adds
                    // its field at most once. Different methods can still add the same field more
                    // than once, and unique decides on the whole list.
                    break;
                }
            }
        }
        state.putField("pv.imagesArr", state.unique(imagesArrCandidates, "pv.imagesArr"));
        // isVisible makes no calls and reads exactly two fields, one of them a PhotoViewer
        // boolean. That boolean is then registered as a field under the same key used for the
        // method.
        MethodData isVisible = state.putMethod("pv.isVisible", state.unique(state.methods(photoViewer,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokedMethods(method).isEmpty()
                        && state.readFields(method).size() == 2
                        && state.readFieldsOf(method, photoViewer.getName(), "boolean").size() == 1), "pv.isVisible"));
        if (isVisible != null) {
            state.putField("pv.isVisible", state.unique(state.readFieldsOf(isVisible, photoViewer.getName(), "boolean"), "pv.isVisible"));
        }
        // The progress drawer accepts a Canvas followed by four floats, or four floats followed by
        // a Canvas, so either parameter order is found.
        MethodData drawProgress = state.putMethod("pv.drawProgress", state.unique(state.methods(photoViewer,
                method -> !state.isStatic(method)
                        && "void".equals(method.getReturnTypeName())
                        && (method.getParamTypeNames().equals(Arrays.asList(Canvas.class.getName(), "float", "float", "float", "float"))
                        || method.getParamTypeNames().equals(Arrays.asList("float", "float", "float", "float", Canvas.class.getName())))), "pv.drawProgress"));
        // closePhoto is identified by its (boolean, boolean) parameters together with a specific
        // string constant it uses.
        state.putMethod("pv.closePhoto", state.unique(state.methods(photoViewer, method -> !state.isStatic(method)
                && method.getParamTypeNames().equals(Arrays.asList("boolean", "boolean"))
                && state.usingStrings(method).contains("seeking from photo viewer to animation object")), "pv.closePhoto"));
        // The play and pause wrappers are no-argument void methods that make exactly two calls,
        // one of which must be the player's play or pause method.
        state.putMethod("pv.playVideoOrWeb", state.unique(state.methods(photoViewer,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "void".equals(method.getReturnTypeName())
                        && state.invokedMethods(method).size() == 2
                        && state.invokesMethod(method, play)), "pv.playVideoOrWeb"));
        state.putMethod("pv.pauseVideoOrWeb", state.unique(state.methods(photoViewer,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "void".equals(method.getReturnTypeName())
                        && state.invokedMethods(method).size() == 2
                        && state.invokesMethod(method, pause)), "pv.pauseVideoOrWeb"));
        // setImageIndex takes one int and calls a PhotoViewer method with the
        // (int,boolean,boolean,boolean)void descriptor.
        state.putMethod("pv.setImageIndex", state.unique(state.methods(photoViewer,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("int"))
                        && state.invokesDescriptorOnClass(method, photoViewer.getName(), "(int,boolean,boolean,boolean)void")), "pv.setImageIndex"));
        // onActionClick is the int-parameter instance method that calls the one-argument seekTo.
        state.putMethod("pv.onActionClick", state.unique(state.methods(photoViewer,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("int"))
                        && state.invokesMethod(method, seekTo)), "pv.onActionClick"));
        resolveViewerPlaybackFields(state, photoViewer, videoPlayer.getName(), releasePlayer, updatePlayerState, drawProgress);
        state.putField("pv.parentActivity", state.unique(state.fields(photoViewer, field -> Activity.class.getName().equals(field.getTypeName())), "pv.parentActivity"));
        state.putField("pv.activityContext", state.unique(state.fields(photoViewer, field -> "android.view.ContextThemeWrapper".equals(field.getTypeName())), "pv.activityContext"));
        if (actionBarMenuSubItem != null) {
            // loopItem is the ActionBarMenuSubItem field that a PhotoViewer method both reads and
            // combines with a call to setLooping. The check is done by anyMethodReadsAndInvokes.
            state.putField("pv.loopItem", state.unique(state.fields(photoViewer, field -> actionBarMenuSubItem.getName().equals(field.getTypeName())
                    && state.anyMethodReadsAndInvokes(photoViewer, field, setLooping)), "pv.loopItem"));
        }
        if (actionBarMenuItem != null) {
            // videoItem is the ActionBarMenuItem field that anySpeedSetupMethod confirms for
            // PhotoViewer.
            state.putField("pv.videoItem", state.unique(state.fields(photoViewer, field -> actionBarMenuItem.getName().equals(field.getTypeName())
                    && state.anySpeedSetupMethod(photoViewer, field)), "pv.videoItem"));
        }
        ClassData frameLayoutDrawer = state.getClass("org.telegram.ui.PhotoViewer$FrameLayoutDrawer");
        if (frameLayoutDrawer != null) {
            state.putField("pv.containerView", state.unique(state.fields(photoViewer, field -> frameLayoutDrawer.getName().equals(field.getTypeName())), "pv.containerView"));
        }
        // This callback in the player subclass is matched by its name and zero parameters. The
        // PhotoViewer boolean field it writes becomes pv.firstFrameRendered.
        MethodData onRenderedFirstFrame = state.unique(state.methods(viewerPlayerSubclass,
                method -> "onRenderedFirstFrame".equals(method.getName()) && method.getParamCount() == 0), "pvSub.onRenderedFirstFrame");
        if (onRenderedFirstFrame != null) {
            state.putField("pv.firstFrameRendered", state.unique(state.writeFieldsOf(onRenderedFirstFrame, photoViewer.getName(), "boolean"), "pv.firstFrameRendered"));
        }
        resolvePlaybackSpeedMembers(state, photoViewer, videoPlayer, exoPlayer, onRenderedFirstFrame);
        // requestAudioFocus takes one MessageObject and calls any method whose name contains
        // "requestAudioFocus". It is later the anchor for isVoice.
        MethodData requestAudioFocus = state.putMethod("mc.requestAudioFocus", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList(messageObject.getName()))
                        && "void".equals(method.getReturnTypeName())
                        && state.invokesNameContains(method, "requestAudioFocus")), "mc.requestAudioFocus"));
        ClassData mcVideoPlayerDelegate = state.getClass("org.telegram.messenger.MCVideoPlayerDelegate");
        // When MCVideoPlayerDelegate is missing, this stays null. That skips the playerNum lookup
        // and is passed as null to resolveVideoStateUpdate.
        MethodData mcVideoPlayerDelegateStateChanged = mcVideoPlayerDelegate == null ? null : state.unique(state.methods(mcVideoPlayerDelegate,
                method -> "onStateChanged".equals(method.getName())
                        && method.getParamTypeNames().equals(Arrays.asList("boolean", "int"))), "mcvd.onStateChanged");
        // The state update method returned here is used below as an anchor for the video player
        // field, the readiness flags, the document getter and the account field.
        MethodData updateStateVideoPlayer = resolveVideoStateUpdate(state, mediaController, messageObject, mcVideoPlayerDelegateStateChanged);
        state.putField("mo.messageOwner", state.unique(state.fields(messageObject,
                field -> "org.telegram.tgnet.TLRPC$Message".equals(field.getTypeName())), "mo.messageOwner"));
        // The static document getter maps a Message to a Document and reads the document field of
        // TLRPC$TL_game.
        MethodData getDocumentStatic = state.putMethod("mo.getDocumentStatic", state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Message"))
                        && "org.telegram.tgnet.TLRPC$Document".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$TL_game", "document")), "mo.getDocumentStatic"));
        // These instance Document getters all call the static getter. The list is kept whole for
        // the duration lookup and narrowed further for mo.getDocument.
        List<MethodData> documentGetterCandidates = state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "org.telegram.tgnet.TLRPC$Document".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, getDocumentStatic));
        // This static Document-to-boolean check is recognised by the "video/x-matroska" constant.
        // It stays local and anchors the static message-level video check.
        MethodData isVideoDocument = state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Document"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.usingStrings(method).contains("video/x-matroska")), "mo.isVideoDoc");
        MethodData isVideoMessage = state.putMethod("mo.isVideoMessageStatic", state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Message"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, isVideoDocument)), "mo.isVideoMessageStatic"));
        // The instance video check makes exactly one call, and that call goes to the static
        // message-level check.
        state.putMethod("mo.isVideo", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokedMethods(method).size() == 1
                        && state.invokesMethod(method, isVideoMessage)), "mo.isVideo"));
        if (requestAudioFocus != null) {
            // The direction is reversed here: the candidate is tested as a method that
            // requestAudioFocus calls, not as a caller.
            state.putMethod("mo.isVoice", state.unique(state.methods(messageObject,
                    method -> !state.isStatic(method)
                            && method.getParamCount() == 0
                            && "boolean".equals(method.getReturnTypeName())
                            && state.invokesMethod(requestAudioFocus, method)), "mo.isVoice"));
        }
        // The music checks form a chain. A document-level check uses "audio/flac", a message-level
        // check calls it, and the instance isMusic calls both that check and the video check.
        MethodData isMusicStaticDoc = state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Document"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.usingStrings(method).contains("audio/flac")), "mo.isMusicDoc");
        MethodData isMusicStatic = state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Message"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, isMusicStaticDoc)), "mo.isMusicSt");
        MethodData isMusic = state.putMethod("mo.isMusic", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, isMusicStatic)
                        && state.invokesMethod(method, isVideoMessage)), "mo.isMusic"));
        // getId is the int getter that reads the ephemeralAnchorMsgId field of TLRPC$Message.
        state.putMethod("mo.getId", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "int".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$Message", "ephemeralAnchorMsgId")), "mo.getId"));
        // The static dialog ID getter must read both dialog_id and from_id of the message. The
        // instance getDialogId below makes exactly one call, and that call goes to it.
        MethodData getDialogIdStatic = state.putMethod("mo.getDialogIdStatic", state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Message"))
                        && "long".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$Message", "dialog_id")
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$Message", "from_id")), "mo.getDialogIdStatic"));
        state.putMethod("mo.getDialogId", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "long".equals(method.getReturnTypeName())
                        && state.invokedMethods(method).size() == 1
                        && state.invokesMethod(method, getDialogIdStatic)), "mo.getDialogId"));
        // The sender ID getter is told apart from the dialog ID getters by its reads of
        // saved_from_peer and Peer.user_id.
        state.putMethod("mo.getSenderId", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "long".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$MessageFwdHeader", "saved_from_peer")
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$Peer", "user_id")), "mo.getSenderId"));
        // The duration getter returns double, calls at least one of the document getter
        // candidates, and reads the duration field of the document attribute.
        state.putMethod("mo.getDuration", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "double".equals(method.getReturnTypeName())
                        && documentGetterCandidates.stream().anyMatch(documentGetter -> state.invokesMethod(method, documentGetter))
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$DocumentAttribute", "duration")), "mo.getDuration"));
        // The title and author getters share the (boolean) String shape. The title uses a "/"
        // constant. The author must not use one, and must also read the performer field.
        state.putMethod("mo.getMusicTitle1", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("boolean"))
                        && "java.lang.String".equals(method.getReturnTypeName())
                        && state.usingStrings(method).contains("/")), "mo.getMusicTitle1"));
        state.putMethod("mo.getMusicAuthor1", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("boolean"))
                        && "java.lang.String".equals(method.getReturnTypeName())
                        && !state.usingStrings(method).contains("/")
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$DocumentAttribute", "performer")), "mo.getMusicAuthor1"));
        state.putMethod("mo.isLivePhoto", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$MessageMedia", "live_photo")), "mo.isLivePhoto"));
        // isOutOwner reads the out field of the message and exactly two fields in total.
        state.putMethod("mo.isOutOwner", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$Message", "out")
                        && state.readFields(method).size() == 2), "mo.isOutOwner"));
        // The round-video chain starts from a static Document check that reads the voice field and
        // uses no string constants. The instance isRoundVideo must make one call to the
        // message-level check and read one field.
        MethodData isRoundVideoDocument = state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Document"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$DocumentAttribute", "voice")
                        && state.usingStrings(method).isEmpty()), "mo.isRoundDoc");
        MethodData isRoundVideoMessage = state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Message"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, isRoundVideoDocument)), "mo.isRoundSt");
        state.putMethod("mo.isRoundVideo", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokedMethods(method).size() == 1
                        && state.readFields(method).size() == 1
                        && state.invokesMethod(method, isRoundVideoMessage)), "mo.isRoundVideo"));
        // isSecretMedia reads the ttl field of the message and calls the static message-level video
        // check.
        state.putMethod("mo.isSecretMedia", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$Message", "ttl")
                        && state.invokesMethod(method, isVideoMessage)), "mo.isSecretMedia"));
        if (updatePlayerState != null) {
            // The caption is the CharSequence field of MessageObject that updatePlayerState reads.
            state.putField("mo.caption", state.unique(state.readFieldsOf(updatePlayerState, messageObject.getName(), CharSequence.class.getName()), "mo.caption"));
        }
        // show takes (LaunchActivity, Runnable). The launchActivity test inside the filter makes
        // it match nothing when that class did not resolve.
        MethodData show = pipRoundVideoView == null ? null : state.putMethod("prvv.show", state.unique(state.methods(pipRoundVideoView,
                method -> !state.isStatic(method)
                        && launchActivity != null
                        && method.getParamTypeNames().equals(Arrays.asList(launchActivity.getName(), Runnable.class.getName()))), "prvv.show"));
        if (pipRoundVideoView != null) {
            // close is the (boolean) method that removes a view through ViewManager.removeView.
            state.putMethod("prvv.close", state.unique(state.methods(pipRoundVideoView,
                    method -> !state.isStatic(method)
                            && method.getParamTypeNames().equals(Collections.singletonList("boolean"))
                            && state.invokes(method, "android.view.ViewManager", "removeView", "(android.view.View)void")), "prvv.close"));
        }
        state.putMethod("mc.getInstance", state.unique(state.methods(mediaController,
                method -> state.isStatic(method)
                        && method.getParamCount() == 0
                        && mediaController.getName().equals(method.getReturnTypeName())), "mc.getInstance"));
        // cleanupPlayer4 takes four booleans and calls the video player's position getter. Its
        // MessageObject reads feed the goingToShowMessage lookup.
        MethodData cleanupPlayer = state.putMethod("mc.cleanupPlayer4", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Arrays.asList("boolean", "boolean", "boolean", "boolean"))
                        && state.invokesMethod(method, getCurrentPosition)), "mc.cleanupPlayer4"));
        // playMessage takes one MessageObject, returns boolean and calls both isMusic and the
        // video check. Several later lookups use it as an anchor.
        MethodData playMessage = state.putMethod("mc.playMessage", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList(messageObject.getName()))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, isMusic)
                        && state.invokesMethod(method, isVideoMessage)), "mc.playMessage"));
        // The document getter candidates are narrowed with two tests: the getter is called by
        // playMessage, and it is called by the state update method.
        state.putMethod("mo.getDocument", state.unique(documentGetterCandidates(documentGetterCandidates,
                (MethodData method) -> state.invokesMethod(playMessage, method),
                (MethodData method) -> state.invokesMethod(updateStateVideoPlayer, method)), "mo.getDocument"));
        // The pause method takes (MessageObject, boolean) and calls the player's pause. Its
        // MessageObject read gives the playing message field, and its boolean write gives
        // isPaused.
        MethodData pauseMessage = state.putMethod("mc.pauseMessage", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Arrays.asList(messageObject.getName(), "boolean"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, pause)), "mc.pauseMessage"));
        FieldData playingMessage = state.putField("mc.playingMessage", state.unique(state.readFieldsOf(pauseMessage,
                mediaController.getName(), messageObject.getName()), "mc.playingMessage"));
        // getPlayingMessageObject returns MessageObject and reads exactly one field, which must be
        // the playing message field.
        state.putMethod("mc.getPlayingMessageObject", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && messageObject.getName().equals(method.getReturnTypeName())
                        && state.readFields(method).size() == 1
                        && state.readsField(method, playingMessage)), "mc.getPlayingMessageObject"));
        // isMessagePaused makes no calls and reads exactly two fields, both boolean. One is
        // isPaused, and the other is taken as the downloading flag below.
        MethodData isMessagePaused = state.putMethod("mc.isMessagePaused", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokedMethods(method).isEmpty()
                        && state.readFields(method).size() == 2
                        && state.allReadFieldsHaveType(method, "boolean")), "mc.isMessagePaused"));
        // clearPlaylist clears both an ArrayList and a HashMap without calling the controller's
        // own methods. Its HashMap read becomes the playlist map.
        MethodData clearPlaylist = state.putMethod("mc.clearPlaylist", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "void".equals(method.getReturnTypeName())
                        && state.invokes(method, ArrayList.class.getName(), "clear", "()void")
                        && state.invokes(method, HashMap.class.getName(), "clear", "()void")
                        && !state.invokesClass(method, mediaController.getName())), "mc.clearPlaylist"));
        // The sort method calls Collections.sort with any descriptor, since null is passed. Its
        // ArrayList read becomes the playlist field.
        List<MethodData> sortRemains = state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "void".equals(method.getReturnTypeName())
                        && state.invokes(method, Collections.class.getName(), "sort", null));
        MethodData sortPlaylist = state.putMethod("mc.sortPlaylist", state.unique(sortRemains, "mc.sortPlaylist"));
        // The shuffle builder calls ArrayList.remove(int) and Random.nextInt(int). Its ArrayList
        // reads other than the playlist give the shuffled list, and its int write gives the
        // playlist index.
        MethodData buildShuffledPlayList = state.putMethod("mc.buildShuffledPlayList", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "void".equals(method.getReturnTypeName())
                        && state.invokes(method, ArrayList.class.getName(), "remove", "(int)java.lang.Object")
                        && state.invokes(method, "java.util.Random", "nextInt", "(int)int")), "mc.buildShuffledPlayList"));
        // playNextMessage takes a boolean, calls playMessage and reads from SharedConfig. If
        // SharedConfig is missing, the filter matches nothing.
        MethodData playNextMessage = state.putMethod("mc.playNextMessage", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("boolean"))
                        && "void".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, playMessage)
                        && sharedConfig != null
                        && state.readsClass(method, sharedConfig.getName())), "mc.playNextMessage"));
        if (playNextMessage != null) {
            // The same resolved method is registered under a second key, so both names point to
            // one member.
            state.putMethod("mc.playNextMessageWithoutOrder", playNextMessage);
        }
        // seekToProgress takes (MessageObject, float), returns void or boolean, and calls the
        // one-argument seekTo.
        MethodData seekToProgress = state.putMethod("mc.seekToProgress", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Arrays.asList(messageObject.getName(), "float"))
                        && ("void".equals(method.getReturnTypeName()) || "boolean".equals(method.getReturnTypeName()))
                        && state.invokesMethod(method, seekTo)), "mc.seekToProgress"));
        // playPreviousMessage calls both playMessage and seekToProgress.
        state.putMethod("mc.playPreviousMessage", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "void".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, playMessage)
                        && state.invokesMethod(method, seekToProgress)), "mc.playPreviousMessage"));
        // setTextureView has four parameters with fixed types at positions 0, 2 and 3. The count
        // test comes first, so the index reads stay in range. Position 1 is left open and later
        // names the aspect-ratio frame field type.
        MethodData setTextureView = state.putMethod("mc.setTextureView", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 4
                        && TextureView.class.getName().equals(method.getParamTypeNames().get(0))
                        && FrameLayout.class.getName().equals(method.getParamTypeNames().get(2))
                        && "boolean".equals(method.getParamTypeNames().get(3))), "mc.setTextureView"));
        // setCurrentVideoVisible is searched only when show resolved, because it must call show.
        MethodData setCurrentVideoVisible = show == null ? null : state.putMethod("mc.setCurrentVideoVisible", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("boolean"))
                        && state.invokesMethod(method, show)), "mc.setCurrentVideoVisible"));
        List<MethodData> controllerDurationCandidates = state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList(messageObject.getName()))
                        && "long".equals(method.getReturnTypeName()));
        state.putMethod("mc.getDuration", state.unique(controllerDurationCandidates, "mc.getDuration"));
        state.putMethod("mc.isSamePlayingMessage", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList(messageObject.getName()))
                        && "boolean".equals(method.getReturnTypeName())
                        && !state.invokesClass(method, mediaController.getName())
                        && state.readsField(method, playingMessage)), "mc.isSamePlayingMessage"));
        // The speed getter is the controller's (boolean) float method. The setter accepts a float
        // and a boolean in either order.
        state.putMethod("mc.getPlaybackSpeed", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("boolean"))
                        && "float".equals(method.getReturnTypeName())), "mc.getPlaybackSpeed"));
        state.putMethod("mc.setPlaybackSpeed", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && (method.getParamTypeNames().equals(Arrays.asList("float", "boolean"))
                        || method.getParamTypeNames().equals(Arrays.asList("boolean", "float")))), "mc.setPlaybackSpeed"));
        // updateVolume reads exactly four fields and calls the player's setVolume. Its VideoPlayer
        // reads other than the main player field give the audio player field.
        MethodData updateVolume = state.putMethod("mc.updateVolume", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "void".equals(method.getReturnTypeName())
                        && state.readFields(method).size() == 4
                        && state.invokesMethod(method, setVolume)), "mc.updateVolume"));
        // The progress timer starter takes no parameters or one MessageObject, and it schedules a
        // repeating TimerTask through Timer.schedule(TimerTask,long,long).
        List<MethodData> startProgressTimer = state.methods(mediaController,
                method -> !state.isStatic(method)
                        && "void".equals(method.getReturnTypeName())
                        && (method.getParamCount() == 0 || method.getParamTypeNames().equals(Collections.singletonList(messageObject.getName())))
                        && state.invokes(method, "java.util.Timer", "schedule", "(java.util.TimerTask,long,long)void"));
        state.putMethod("mc.startProgressTimer", state.unique(startProgressTimer, "mc.startProgressTimer"));
        // This candidate must be called by playMessage and must read something of the
        // MessageObject class.
        state.putMethod("mc.canStartMusicPlayerService", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && playMessage != null
                        && state.invokesMethod(playMessage, method)
                        && state.readsClass(method, messageObject.getName())), "mc.canStartMusicPlayerService"));
        if (launchActivity != null) {
            state.putField("mc.baseActivity", state.unique(state.fields(mediaController,
                    field -> launchActivity.getName().equals(field.getTypeName())), "mc.baseActivity"));
        }
        if (pipRoundVideoView != null) {
            state.putField("mc.pipRoundVideoView", state.unique(state.fields(mediaController,
                    field -> pipRoundVideoView.getName().equals(field.getTypeName())), "mc.pipRoundVideoView"));
        }
        // The texture view and its container are matched by exact field type, TextureView and
        // FrameLayout.
        state.putField("mc.currentTextureView", state.unique(state.fields(mediaController,
                field -> TextureView.class.getName().equals(field.getTypeName())), "mc.currentTextureView"));
        state.putField("mc.currentTextureViewContainer", state.unique(state.fields(mediaController,
                field -> FrameLayout.class.getName().equals(field.getTypeName())), "mc.currentTextureViewContainer"));
        if (clearPlaylist != null) {
            state.putField("mc.playlistMap", state.unique(state.readFieldsOf(clearPlaylist, mediaController.getName(),
                    HashMap.class.getName()), "mc.playlistMap"));
        }
        if (sortPlaylist != null) {
            FieldData playlist = state.putField("mc.playlist", state.unique(state.readFieldsOf(sortPlaylist,
                    mediaController.getName(), ArrayList.class.getName()), "mc.playlist"));
            // Example: if the shuffle builder reads the ArrayList fields playlist and x, only x
            // remains and becomes the shuffled playlist.
            if (playlist != null && buildShuffledPlayList != null) {
                List<FieldData> shuffledCandidates = new ArrayList<>();
                for (FieldData field : state.readFieldsOf(buildShuffledPlayList, mediaController.getName(), ArrayList.class.getName())) {
                    if (!field.getName().equals(playlist.getName())) {
                        shuffledCandidates.add(field);
                    }
                }
                state.putField("mc.shuffledPlaylist", state.unique(shuffledCandidates, "mc.shuffledPlaylist"));
            }
        }
        if (buildShuffledPlayList != null) {
            state.putField("mc.currentPlaylistNum", state.unique(state.writeFieldsOf(buildShuffledPlayList,
                    mediaController.getName(), "int"), "mc.currentPlaylistNum"));
        }
        FieldData isPaused = state.putField("mc.isPaused", state.unique(state.writeFieldsOf(pauseMessage,
                mediaController.getName(), "boolean"), "mc.isPaused"));
        // Example: if isMessagePaused reads the boolean fields isPaused and d, d is the only
        // candidate left and becomes the downloading flag.
        if (isMessagePaused != null && isPaused != null) {
            List<FieldData> downloadingCandidates = new ArrayList<>();
            for (FieldData field : state.readFieldsOf(isMessagePaused, mediaController.getName(), "boolean")) {
                if (!field.getName().equals(isPaused.getName())) {
                    downloadingCandidates.add(field);
                }
            }
            state.putField("mc.downloading", state.unique(downloadingCandidates, "mc.downloading"));
        }
        if (setCurrentVideoVisible != null) {
            // The int field that setCurrentVideoVisible writes becomes the PiP switching state.
            state.putField("mc.pipSwitchingState", state.unique(state.writeFieldsOf(setCurrentVideoVisible,
                    mediaController.getName(), "int"), "mc.pipSwitchingState"));
        }
        // The state update method's VideoPlayer reads are used when there is exactly one. With
        // zero or several, the reads in setCurrentVideoVisible are used instead.
        List<FieldData> setIndexToSource = state.readFieldsOf(updateStateVideoPlayer, mediaController.getName(), videoPlayer.getName());
        List<FieldData> videoPlayerFieldCandidates = setIndexToSource.size() == 1
                ? setIndexToSource
                : state.readFieldsOf(setCurrentVideoVisible, mediaController.getName(), videoPlayer.getName());
        FieldData videoPlayerField = state.putField("mc.videoPlayer", state.unique(videoPlayerFieldCandidates, "mc.videoPlayer"));
        // injectVideoPlayer takes (VideoPlayer, MessageObject) and must write the main video
        // player field found above.
        state.putMethod("mc.injectVideoPlayer", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && "void".equals(method.getReturnTypeName())
                        && method.getParamTypeNames().equals(Arrays.asList(videoPlayer.getName(), messageObject.getName()))
                        && state.writesField(method, videoPlayerField)), "mc.injectVideoPlayer"));
        if (updateVolume != null && videoPlayerField != null) {
            List<FieldData> audioPlayerCandidates = new ArrayList<>();
            for (FieldData field : state.readFieldsOf(updateVolume, mediaController.getName(), videoPlayer.getName())) {
                if (!field.getName().equals(videoPlayerField.getName())) {
                    audioPlayerCandidates.add(field);
                }
            }
            state.putField("mc.audioPlayer", state.unique(audioPlayerCandidates, "mc.audioPlayer"));
        }
        if (setTextureView != null) {
            // The aspect-ratio frame field has the type that setTextureView declares at parameter
            // position 1.
            state.putField("mc.currentAspectRatioFrameLayout", state.unique(state.fields(mediaController,
                    field -> field.getTypeName().equals(setTextureView.getParamTypeNames().get(1))), "mc.currentAspectRatioFrameLayout"));
        }
        if (updateStateVideoPlayer != null) {
            // Among the boolean fields the state update method writes, a field it also reads
            // counts as the player-ready flag. A field that setTextureView writes counts as the
            // aspect-ratio-ready flag. Each match calls putField again with the same key.
            for (FieldData field : state.writeFieldsOf(updateStateVideoPlayer, mediaController.getName(), "boolean")) {
                if (state.readsField(updateStateVideoPlayer, field)) {
                    state.putField("mc.playerWasReady", field);
                } else if (setTextureView != null && state.writesField(setTextureView, field)) {
                    state.putField("mc.currentAspectRatioReady", field);
                }
            }
        }
        ClassData notificationCenter = state.getClass("org.telegram.messenger.NotificationCenter");
        // The account field is chosen from three candidate lists: reads in the pause method and in
        // seekToProgress tied to NotificationCenter, and reads in the state update method tied to
        // FileLoader. selectAccountField makes the choice.
        List<FieldData> pauseAccountReads = state.accountReads(pauseMessage, messageObject, notificationCenter);
        List<FieldData> seekAccountReads = state.accountReads(seekToProgress, messageObject, notificationCenter);
        ClassData fileLoader = state.getClass("org.telegram.messenger.FileLoader");
        List<FieldData> videoStateAccountReads = state.accountReads(updateStateVideoPlayer, messageObject, fileLoader);
        state.putField("mo.currentAccount", selectAccountField(pauseAccountReads, seekAccountReads, videoStateAccountReads));
        if (cleanupPlayer != null) {
            List<FieldData> goingToShowCandidates = new ArrayList<>();
            // Every MessageObject field that cleanupPlayer4 reads is a candidate, except the
            // playing message field. The one left becomes goingToShowMessage.
            for (FieldData field : state.readFieldsOf(cleanupPlayer, mediaController.getName(), messageObject.getName())) {
                if (playingMessage != null && field.getName().equals(playingMessage.getName())) {
                    continue;
                }
                goingToShowCandidates.add(field);
            }
            state.putField("mc.goingToShowMessage", state.unique(goingToShowCandidates, "mc.goingToShowMessage"));
        }
        if (mcVideoPlayerDelegateStateChanged != null) {
            // The int controller field read by the delegate's state callback becomes the player
            // number.
            state.putField("mc.playerNum", state.unique(state.readFieldsOf(mcVideoPlayerDelegateStateChanged,
                    mediaController.getName(), "int"), "mc.playerNum"));
        }
        // The method returns true once every lookup has run. A lookup that did not resolve leaves
        // only a missing key in the state.
        return true;
    }


    /*
     * Finds classes, fields and methods in a dex image by their shape: parameter and return types,
     * fields read or written, methods invoked, string constants and opcodes. Each match is stored
     * under a string key in the shared ResolverState through putField, putMethod or putClass. Every
     * helper narrows a candidate list and passes it to state.unique, with the key as its label, so
     * that a key is stored only for a single match. Some helpers read keys stored earlier, such as
     * "vp.setPlaybackSpeed" or "mc.playMessage", so those keys have to be resolved before these
     * helpers run.
     */
    /**
     * Resolves the PhotoViewer playback flags and player fields from the methods passed in. Each
     * later step builds on a field or method found in an earlier step, so the method returns as
     * soon as the video player field, the second player field or the player factory method is not
     * resolved. The pv.manuallyPaused and pv.isPlaying steps depend only on their optional input
     * methods.
     */
    private static void resolveViewerPlaybackFields(
        ResolverState state,
        ClassData photoViewerClass,
        String videoPlayerType,
        MethodData releasePlayerMethod,
        MethodData isPlayingMethod,
        MethodData playerStateMethod
    ) {
        String photoViewerName = photoViewerClass.getName();
        // Booleans of PhotoViewer that the isPlaying method writes. They are used again for
        // manuallyPaused, isPlaying and playerInjected.
        List<FieldData> isPlayingFields = state.writeFieldsOf(isPlayingMethod, photoViewerName, "boolean");
        if (playerStateMethod != null) {
            List<FieldData> manuallyPausedFields =
                state.readFieldsOf(playerStateMethod, photoViewerName, "boolean");
            // manuallyPaused is the boolean that the player-state method reads and the isPlaying
            // method also writes. The intersection is taken in place on the read list.
            manuallyPausedFields.retainAll(isPlayingFields);
            state.putField("pv.manuallyPaused", state.unique(manuallyPausedFields, "pv.manuallyPaused"));
        }
        // The video player field is the PhotoViewer field of the player type that
        // releasePlayerMethod writes. putField's result is used directly as the found field.
        FieldData videoPlayerField =
            state.putField(
                "pv.videoPlayer",
                state.unique(
                    state.writeFieldsOf(releasePlayerMethod, photoViewerName, videoPlayerType),
                    "pv.videoPlayer"
                )
            );
        // The rest of the method filters by this field's name and by accesses to it, so it cannot
        // go on without the field.
        if (videoPlayerField == null) {
            return;
        }

        // The second player field of the same type is the one swapped in while injecting.
        List<FieldData> injectedPlayerFields =
            state.fields(
                photoViewerClass,
                field -> videoPlayerType.equals(field.getTypeName()) && !videoPlayerField.getName().equals(field.getName())
            );
        // Exactly one other field of the player type is expected. With zero or several candidates,
        // nothing after this point is resolved.
        FieldData injectedPlayerSingle =
            state.putField(
                "pv.injectingVideoPlayer",
                state.unique(injectedPlayerFields, "pv.injectingVideoPlayer")
            );
        if (injectedPlayerSingle == null) {
            return;
        }

        // The factory is an instance method that both reads and writes both player fields and
        // calls releasePlayerMethod. It must also either keep the name "preparePlayer" or call the
        // isPlaying method, which separates it from other methods that swap the two fields.
        MethodData playerFactoryMethod =
            state.unique(
                state.methods(
                    photoViewerClass,
                    method -> {
                        if (state.isStatic(method)) {
                            return false;
                        }
                        if (!state.readsField(method, videoPlayerField) || !state.writesField(method, videoPlayerField)) {
                            return false;
                        }
                        if (!state.readsField(method, injectedPlayerSingle) || !state.writesField(method, injectedPlayerSingle)) {
                            return false;
                        }
                        if (!state.invokesMethod(method, releasePlayerMethod)) {
                            return false;
                        }
                        return "preparePlayer".equals(method.getName()) || state.invokesMethod(method, isPlayingMethod);
                    }
                ),
                "pv.preparePlayer"
            );
        if (playerFactoryMethod == null) {
            return;
        }

        // The booleans written both by the factory and by releasePlayerMethod. These are later
        // split into isPlaying and playerInjected.
        List<FieldData> playerFactoryBooleanWrites =
            state.writeFieldsOf(playerFactoryMethod, photoViewerName, "boolean");
        playerFactoryBooleanWrites.retainAll(state.writeFieldsOf(releasePlayerMethod, photoViewerName, "boolean"));
        if (isPlayingMethod != null) {
            // A copy is taken because retainAll changes the list, and the full list is still
            // needed below. For example, shared writes {a, b} and isPlaying writes {a, c} give
            // isPlaying = a, and after removeAll, playerInjected = b.
            List<FieldData> playWhenReadyFields = new ArrayList<>(playerFactoryBooleanWrites);
            playWhenReadyFields.retainAll(isPlayingFields);
            state.putField("pv.isPlaying", state.unique(playWhenReadyFields, "pv.isPlaying"));
            playerFactoryBooleanWrites.removeAll(isPlayingFields);
        }
        // When isPlayingMethod is null, nothing is removed, so playerInjected must be the only
        // shared boolean write.
        state.putField(
            "pv.playerInjected",
            state.unique(playerFactoryBooleanWrites, "pv.playerInjected")
        );

        // Delegate classes are recognised by implementing this interface by its resolved name, not
        // by their own names.
        String delegateInterfaceName =
            state.getClass("org.telegram.ui.Components.VideoPlayer$VideoPlayerDelegate").getName();
        // A set, so that a field flagged by several delegate constructors or callbacks counts once
        // when unique checks the candidates.
        Set<FieldData> textureUploadedFields = new HashSet<>();
        // Delegates constructed in preparePlayer flag the first rendered frame in a PhotoViewer boolean.
        for (MethodData playerFactoryInvoked : state.invokedMethods(playerFactoryMethod)) {
            // Only constructor calls inside the factory point to the delegate classes it creates.
            // Ordinary calls are skipped.
            if (!playerFactoryInvoked.isConstructor()) {
                continue;
            }
            ClassData delegateClass = state.getClass(playerFactoryInvoked.getDeclaredClassName());
            // Classes that cannot be looked up, or that do not implement the delegate interface,
            // are ignored.
            if (delegateClass == null || delegateClass.getInterfaces().stream().noneMatch(interfaceClass -> delegateInterfaceName.equals(interfaceClass.getName()))) {
                continue;
            }
            for (MethodData onRenderedFirstFrame : state.methods(
                delegateClass,
                method -> "onRenderedFirstFrame".equals(method.getName()) && method.getParamCount() == 0
            )) {
                // The flag is a PhotoViewer boolean that the no-argument onRenderedFirstFrame both
                // reads and writes, as in a check-then-set.
                List<FieldData> writes = state.writeFieldsOf(onRenderedFirstFrame, photoViewerName, "boolean");
                writes.retainAll(state.readFieldsOf(onRenderedFirstFrame, photoViewerName, "boolean"));
                textureUploadedFields.addAll(writes);
            }
        }
        state.putField(
            "pv.textureUploaded",
            state.unique(new ArrayList<>(textureUploadedFields), "pv.textureUploaded")
        );
    }

    /**
     * Resolves the speed-choice method in PhotoViewer, the playback-parameters getter and the
     * float speed field it exposes. It reads vp.setPlaybackSpeed from the state, so that key has
     * to be resolved already.
     */
    private static void resolvePlaybackSpeedMembers(
        ResolverState state,
        ClassData photoViewerClass,
        ClassData videoPlayerClass,
        ClassData exoPlayerClass,
        MethodData onRenderedFirstFrame
    ) {
        MethodData setPlaybackSpeedMethod = state.getMethodByKey(videoPlayerClass, "vp.setPlaybackSpeed");
        // The speed chooser is an instance void method taking float and two booleans in either of
        // the two orders. It uses the "playback_speed" string and calls setPlaybackSpeed.
        MethodData chooseSpeedMethod =
            state.unique(
                state.methods(
                    photoViewerClass,
                    method -> !state.isStatic(method)
                        && "void".equals(method.getReturnTypeName())
                        && (
                        method.getParamTypeNames().equals(Arrays.asList("float", "boolean", "boolean"))
                            || method.getParamTypeNames().equals(Arrays.asList("boolean", "boolean", "float"))
                    )
                        && state.usingStrings(method).contains("playback_speed")
                        && state.invokesMethod(method, setPlaybackSpeedMethod)
                ),
                "pv.chooseSpeed"
            );
        // Stored before the null checks below, so pv.chooseSpeed is recorded even when the getter
        // search is skipped.
        state.putMethod("pv.chooseSpeed", chooseSpeedMethod);

        if (onRenderedFirstFrame == null || setPlaybackSpeedMethod == null) {
            return;
        }

        List<MethodData> getPlaybackParametersCandidates = new ArrayList<>();
        // Each method that onRenderedFirstFrame calls is kept only if all of these hold. It is
        // declared in the ExoPlayer class and takes no arguments. setPlaybackSpeed
        // passes the invokesParamReturn check for that class with the descriptor "(T)void", where
        // T is the method's return type. onRenderedFirstFrame reads exactly one float field of
        // type T.
        for (MethodData updateSpeedInvoked : state.invokedMethods(onRenderedFirstFrame)) {
            String parameterTypeName = updateSpeedInvoked.getReturnTypeName();
            if (!exoPlayerClass.getName().equals(updateSpeedInvoked.getDeclaredClassName())
                || updateSpeedInvoked.getParamCount() != 0
                || !state.invokesParamReturn(
                setPlaybackSpeedMethod,
                exoPlayerClass.getName(),
                "(" + parameterTypeName + ")void"
            )
                || state.readFieldsOf(onRenderedFirstFrame, parameterTypeName, "float").size() != 1) {
                continue;
            }
            getPlaybackParametersCandidates.add(updateSpeedInvoked);
        }
        MethodData getPlaybackParameters =
            state.putMethod(
                "exo.getPlaybackParameters",
                state.unique(getPlaybackParametersCandidates, "exo.getPlaybackParameters")
            );
        if (getPlaybackParameters != null) {
            List<FieldData> playbackSpeedFields =
                state.readFieldsOf(onRenderedFirstFrame, getPlaybackParameters.getReturnTypeName(), "float");
            // get(0) cannot fail here. The getter passed the filter above, which required exactly
            // one float field read from its return type.
            state.putField("vp.speed", playbackSpeedFields.get(0));
        }
    }

    /**
     * Finds the video-state update method of MediaController, stores it as mc.updateVideoState,
     * and returns what putMethod returns.
     */
    private static MethodData resolveVideoStateUpdate(
        ResolverState state,
        ClassData mediaControllerClass,
        ClassData messageObjectClass,
        MethodData onPlayerStateChanged
    ) {
        // Instance form: the message object, an int array, two booleans and an int, in this
        // exact order.
        List<String> instanceParams = Arrays.asList(
            messageObjectClass.getName(),
            "int[]",
            "boolean",
            "boolean",
            "int"
        );
        // A static variant takes the receiver as its first parameter.
        List<String> staticParams = new ArrayList<>();
        staticParams.add(mediaControllerClass.getName());
        staticParams.addAll(instanceParams);
        List<MethodData> updateVideoStateCandidates =
            state.methods(
                mediaControllerClass,
                method -> "void".equals(method.getReturnTypeName())
                && method.getParamTypeNames().equals(state.isStatic(method) ? staticParams : instanceParams)
            );
        // Narrowing happens only when more than one method matches. A single candidate is kept
        // even if onPlayerStateChanged does not call it, and with no onPlayerStateChanged every
        // candidate goes to unique.
        if (onPlayerStateChanged != null && updateVideoStateCandidates.size() > 1) {
            updateVideoStateCandidates.removeIf(candidate -> !state.invokesMethod(onPlayerStateChanged, candidate));
        }
        return state.putMethod(
            "mc.updateVideoState",
            state.unique(updateVideoStateCandidates, "mc.updateVideoState")
        );
    }

    /**
     * Resolves audio-player, media-session and shared-config members. Each block runs only when
     * the classes it needs were found, and the blocks do not depend on one another's results.
     */
    private static void resolveAudioServiceAndMediaMembers(ResolverState state) {
        ClassData mediaControllerClass = state.getClass("org.telegram.messenger.MediaController");
        ClassData messageObjectClass = state.getClass("org.telegram.messenger.MessageObject");
        ClassData sharedConfigClass = state.getClass("org.telegram.messenger.SharedConfig");
        ClassData musicPlayerServiceClass = state.getClass("org.telegram.messenger.MusicPlayerService");
        ClassData telegramMediaSessionClass = state.getClass("org.telegram.messenger.TelegramMediaSession");
        ClassData tmsSessionCallbackClass = state.getClass("org.telegram.messenger.TelegramMediaSession$SessionCallback");
        ClassData mpsSessionCallbackClass = state.getClass("org.telegram.messenger.MusicPlayerService$SessionCallback");
        ClassData mediaSessionCompatClass = state.getClass("android.support.v4.media.session.MediaSessionCompat");
        ClassData mediaSessionImplApi21Class = state.getClass("android.support.v4.media.session.MediaSessionCompat$ImplApi21");
        ClassData mediaMetadataCompatBuilderClass = state.getClass("android.support.v4.media.MediaMetadataCompat$Builder");
        ClassData msCallbackClass = state.getClass("android.support.v4.media.session.MediaSessionCompat$Callback$MediaSessionCallbackApi21");

        // These MediaController keys come from earlier resolution and may be null. Each block
        // below checks the ones it needs, or passes them to invokesMethod.
        MethodData playMessageMethod = state.getMethodByKey(mediaControllerClass, "mc.playMessage");
        MethodData pauseMessageMethod = state.getMethodByKey(mediaControllerClass, "mc.pauseMessage");
        MethodData playNextMessageMethod = state.getMethodByKey(mediaControllerClass, "mc.playNextMessage");
        MethodData playPreviousMessageMethod = state.getMethodByKey(mediaControllerClass, "mc.playPreviousMessage");
        MethodData cleanupPlayerMethod = state.getMethodByKey(mediaControllerClass, "mc.cleanupPlayer4");
        FieldData playingMessageField = state.getFieldByKey(mediaControllerClass, "mc.playingMessage");
        if (sharedConfigClass != null) {
            // The repeat-mode setter is a SharedConfig method with a single int parameter that
            // uses the "repeatMode" string.
            List<MethodData> setRepeatModeCandidates =
                state.methods(
                    sharedConfigClass,
                    m -> m.getParamTypeNames().equals(Collections.singletonList("int"))
                        && state.usingStrings(m).contains("repeatMode")
                );
            MethodData setRepeatMode = state.unique(setRepeatModeCandidates, "sc.setRepeatMode");
            if (setRepeatMode != null) {
                String sharedConfigClassName = sharedConfigClass.getName();
                // The int SharedConfig field it writes becomes sc.repeatMode.
                List<FieldData> setRepeatModeIntWrites =
                    state.writeFieldsOf(setRepeatMode, sharedConfigClassName, "int");
                state.putField("sc.repeatMode", state.unique(setRepeatModeIntWrites, "sc.repeatMode"));
            }
            // The animations flag is a static no-argument boolean getter in SharedConfig that uses
            // the "view_animations" string.
            state.putMethod(
                "sc.animationsEnabled",
                state.unique(
                    state.methods(
                        sharedConfigClass,
                        m -> state.isStatic(m)
                            && m.getParamCount() == 0
                            && "boolean".equals(m.getReturnTypeName())
                            && state.usingStrings(m).contains("view_animations")
                    ),
                    "sc.animationsEnabled"
                )
            );

            if (cleanupPlayerMethod != null) {
                // No-argument instance boolean methods of MediaController that cleanupPlayer
                // calls.
                List<MethodData> shuffleMusicReaderCandidates =
                    state.methods(
                        mediaControllerClass,
                        m -> !state.isStatic(m)
                            && m.getParamCount() == 0
                            && "boolean".equals(m.getReturnTypeName())
                            && state.invokesMethod(cleanupPlayerMethod, m)
                    );
                // The first candidate that reads exactly one SharedConfig boolean supplies
                // sc.shuffleMusic. The break stops at that first hit, so later candidates are not
                // checked.
                for (MethodData shuffleMusicReader : shuffleMusicReaderCandidates) {
                    List<FieldData> shuffleMusicReadFields =
                        state.readFieldsOf(shuffleMusicReader, sharedConfigClass.getName(), "boolean");
                    if (shuffleMusicReadFields.size() == 1) {
                        state.putField("sc.shuffleMusic", shuffleMusicReadFields.get(0));
                        break;
                    }
                }
            }
        }

        if (musicPlayerServiceClass != null && messageObjectClass != null) {
            // The notification builder is an instance void method taking a MessageObject and a
            // boolean.
            List<MethodData> createNotificationCandidates =
                state.methods(
                    musicPlayerServiceClass,
                    m -> !state.isStatic(m)
                        && m.getParamTypeNames().equals(Arrays.asList(messageObjectClass.getName(), "boolean"))
                        && "void".equals(m.getReturnTypeName())
                );
            state.putMethod(
                "mps.createNotification",
                state.unique(createNotificationCandidates, "mps.createNotification")
            );
            // The playback-state updater is an instance void method with one long parameter.
            List<MethodData> updatePlaybackStateCandidates =
                state.methods(
                    musicPlayerServiceClass,
                    m -> !state.isStatic(m)
                        && m.getParamTypeNames().equals(Collections.singletonList("long"))
                        && "void".equals(m.getReturnTypeName())
                );
            state.putMethod(
                "mps.updatePlaybackState",
                state.unique(updatePlaybackStateCandidates, "mps.updatePlaybackState")
            );

            if (mediaSessionCompatClass != null) {
                // The one field of the service whose type is MediaSessionCompat.
                state.putField(
                    "mps.mediaSession",
                    state.unique(
                        state.fields(
                            musicPlayerServiceClass,
                            field -> mediaSessionCompatClass.getName().equals(field.getTypeName())
                        ),
                        "mps.mediaSession"
                    )
                );
            }
        }

        if (telegramMediaSessionClass != null && playingMessageField != null) {
            // The available-actions method is static, takes no arguments, returns long and reads
            // the playing-message field. This is why the block also needs playingMessageField.
            state.putMethod(
                "tms.getAvailableActions",
                state.unique(
                    state.methods(
                        telegramMediaSessionClass,
                        m -> state.isStatic(m) && m.getParamCount() == 0 && "long".equals(m.getReturnTypeName()) && state.readsField(m, playingMessageField)
                    ),
                    "tms.getAvailableActions"
                )
            );
            // The publisher is an instance method taking one PlaybackStateCompat. The return type
            // is not checked.
            state.putMethod(
                "tms.publishPlaybackState",
                state.unique(
                    state.methods(
                        telegramMediaSessionClass,
                        m -> !state.isStatic(m)
                            && m.getParamTypeNames().equals(Collections.singletonList("android.support.v4.media.session.PlaybackStateCompat"))
                    ),
                    "tms.publishPlaybackState"
                )
            );
            if (mediaSessionCompatClass != null) {
                state.putField(
                    "tms.mediaSession",
                    state.unique(
                        state.fields(
                            telegramMediaSessionClass,
                            field -> mediaSessionCompatClass.getName().equals(field.getTypeName())
                        ),
                        "tms.mediaSession"
                    )
                );
            }
        }

        if (mediaSessionCompatClass != null && mediaSessionImplApi21Class != null) {
            // The impl is stored as Object and only cast to ImplApi21 where it is used.
            List<FieldData> platformSessionReceiverCandidates =
                state.fields(
                    mediaSessionCompatClass,
                    field -> Object.class.getName().equals(field.getTypeName())
                        && state.anyMethodCastsTo(mediaSessionCompatClass, field, mediaSessionImplApi21Class.getName())
                );
            state.putField(
                "msc.impl",
                state.unique(platformSessionReceiverCandidates, "msc.impl")
            );
            // The framework MediaSession field inside ImplApi21.
            state.putField(
                "msImpl.platformSession",
                state.unique(
                    state.fields(
                        mediaSessionImplApi21Class,
                        field -> "android.media.session.MediaSession".equals(field.getTypeName())
                    ),
                    "msImpl.platformSession"
                )
            );
            // The metadata setter is an instance method of MediaSessionCompat taking one
            // MediaMetadataCompat.
            state.putMethod(
                "msc.setMetadata",
                state.unique(
                    state.methods(
                        mediaSessionCompatClass,
                        m -> !state.isStatic(m)
                            && m.getParamTypeNames().equals(Collections.singletonList("android.support.v4.media.MediaMetadataCompat"))
                    ),
                    "msc.setMetadata"
                )
            );
        }

        if (mediaMetadataCompatBuilderClass != null) {
            // The single Bundle field of the metadata builder.
            state.putField(
                "mmcBuilder.bundle",
                state.unique(
                    state.fields(
                        mediaMetadataCompatBuilderClass,
                        field -> "android.os.Bundle".equals(field.getTypeName())
                    ),
                    "mmcBuilder.bundle"
                )
            );
            // putString is an instance void method taking two Strings that calls
            // BaseBundle.putString. The null argument leaves the descriptor of that call
            // unchecked.
            state.putMethod(
                "mmcBuilder.putString",
                state.unique(
                    state.methods(
                        mediaMetadataCompatBuilderClass,
                        method -> {
                            if (state.isStatic(method)
                                || !method.getParamTypeNames().equals(Arrays.asList("java.lang.String", "java.lang.String"))
                                || !"void".equals(method.getReturnTypeName())) {
                                return false;
                            }
                            return state.invokes(method, "android.os.BaseBundle", "putString", null);
                        }
                    ),
                    "mmcBuilder.putString"
                )
            );
        }

        if (tmsSessionCallbackClass != null) {
            // In the media-session callback, the next and previous handlers are the no-argument
            // instance methods that call playNextMessage or playPreviousMessage.
            List<MethodData> tmsSessionCallbackSkipNextCandidates =
                state.methods(
                    tmsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, playNextMessageMethod)
                );
            state.putMethod("scb.onSkipToNext", state.unique(tmsSessionCallbackSkipNextCandidates, "scb.onSkipToNext"));
            List<MethodData> tmsSessionCallbackPreviousCandidates =
                state.methods(
                    tmsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, playPreviousMessageMethod)
                );
            state.putMethod(
                "scb.onSkipToPrevious",
                state.unique(tmsSessionCallbackPreviousCandidates, "scb.onSkipToPrevious")
            );
            // The custom-action handler takes one String and uses the repeat action string
            // constant.
            List<MethodData> tmsSessionCallbackCustomActionCandidates =
                state.methods(
                    tmsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("java.lang.String"))
                        && state.usingStrings(method).contains("org.telegram.android.musicplayer.repeat")
                );
            state.putMethod(
                "scb.onCustomAction",
                state.unique(tmsSessionCallbackCustomActionCandidates, "scb.onCustomAction")
            );
        }

        if (mpsSessionCallbackClass != null) {
            // The same search as for the other callback, plus onPlay and onPause, which are found
            // through playMessage and pauseMessage.
            List<MethodData> mscbSkipNextCandidates =
                state.methods(
                    mpsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, playNextMessageMethod)
                );
            state.putMethod("mscb.onSkipToNext", state.unique(mscbSkipNextCandidates, "mscb.onSkipToNext"));
            List<MethodData> mscbPreviousCandidates =
                state.methods(
                    mpsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, playPreviousMessageMethod)
                );
            state.putMethod(
                "mscb.onSkipToPrevious",
                state.unique(mscbPreviousCandidates, "mscb.onSkipToPrevious")
            );
            List<MethodData> mscbPlayCandidates =
                state.methods(
                    mpsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, playMessageMethod)
                );
            state.putMethod("mscb.onPlay", state.unique(mscbPlayCandidates, "mscb.onPlay"));
            List<MethodData> mscbPauseCandidates =
                state.methods(
                    mpsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, pauseMessageMethod)
                );
            state.putMethod("mscb.onPause", state.unique(mscbPauseCandidates, "mscb.onPause"));
            // The custom-action handler is matched here the same way as in the other callback
            // class.
            List<MethodData> mpsSessionCallbackCustomActionCandidates =
                state.methods(
                    mpsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("java.lang.String"))
                        && state.usingStrings(method).contains("org.telegram.android.musicplayer.repeat")
                );
            state.putMethod(
                "mscb.onCustomAction",
                state.unique(mpsSessionCallbackCustomActionCandidates, "mscb.onCustomAction")
            );
        }

        if (tmsSessionCallbackClass != null && mpsSessionCallbackClass != null && sharedConfigClass != null) {
            // Single-int callbacks: shuffle forwards an (int)void call to MediaController, repeat reads SharedConfig.
            List<MethodData> mscbRepeatCandidates =
                state.methods(
                    mpsSessionCallbackClass,
                    m -> !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("int"))
                );
            // Only candidates that read SharedConfig are considered here. Those that also call a
            // MediaController (int)void method become onSetShuffleMode, and the rest become
            // onSetRepeatMode.
            for (MethodData mscbRepeat : mscbRepeatCandidates) {
                if (!state.readsClass(mscbRepeat, sharedConfigClass.getName())) {
                    continue;
                }
                if (state.invokes(
                    mscbRepeat,
                    mediaControllerClass.getName(),
                    null,
                    "(int)void"
                )) {
                    state.putMethod("mscb.onSetShuffleMode", mscbRepeat);
                } else {
                    state.putMethod("mscb.onSetRepeatMode", mscbRepeat);
                }
            }
            List<MethodData> scbRepeatCandidates =
                state.methods(
                    tmsSessionCallbackClass,
                    m -> !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("int"))
                );
            // The test order differs from the loop above. Any candidate that calls a
            // MediaController (int)void method becomes onSetShuffleMode without a SharedConfig
            // check. Otherwise a SharedConfig read makes it onSetRepeatMode, and a candidate with
            // neither is ignored.
            for (MethodData scbRepeat : scbRepeatCandidates) {
                if (state.invokes(
                    scbRepeat,
                    mediaControllerClass.getName(),
                    null,
                    "(int)void"
                )) {
                    state.putMethod("scb.onSetShuffleMode", scbRepeat);
                } else if (state.readsClass(scbRepeat, sharedConfigClass.getName())) {
                    state.putMethod("scb.onSetRepeatMode", scbRepeat);
                }
            }
        }

        if (msCallbackClass != null) {
            // These support-library callback methods are matched by name alone, for each of the
            // three names.
            for (String methodName : new String[]{"onSkipToNext", "onSkipToPrevious", "onCustomAction"}) {
                List<MethodData> msCallbackCandidates =
                    state.methods(msCallbackClass, method -> methodName.equals(method.getName()));
                MethodData msCallbackMethod = state.unique(msCallbackCandidates, "pmc." + methodName);
                // Unlike most keys in this method, a pmc key is stored only when unique gives a
                // non-null method.
                if (msCallbackMethod != null) {
                    state.putMethod("pmc." + methodName, msCallbackMethod);
                }
            }
        }

        if (cleanupPlayerMethod != null
            && playMessageMethod != null
            && pauseMessageMethod != null) {
            // MediaController no-argument instance boolean methods that cleanupPlayer calls. The
            // forceLoop reader among them is the one that also calls both playMessage and
            // pauseMessage.
            List<MethodData> cleanupPlayerReaderCandidates =
                state.methods(
                    mediaControllerClass,
                    m -> !state.isStatic(m)
                        && m.getParamCount() == 0
                        && "boolean".equals(m.getReturnTypeName())
                        && state.invokesMethod(cleanupPlayerMethod, m)
                );
            for (MethodData cleanupPlayerReader : cleanupPlayerReaderCandidates) {
                if (state.invokesMethod(cleanupPlayerReader, playMessageMethod)
                    && state.invokesMethod(cleanupPlayerReader, pauseMessageMethod)) {
                    // The MediaController booleans that this reader writes. Exactly one is
                    // expected, and it becomes mc.forceLoopCurrentPlaylist.
                    List<FieldData> forceLoopWrites =
                        state.writeFieldsOf(
                            cleanupPlayerReader,
                            mediaControllerClass.getName(),
                            "boolean"
                        );
                    state.putField("mc.forceLoopCurrentPlaylist", state.unique(forceLoopWrites, "mc.forceLoopCurrentPlaylist"));
                    break;
                }
            }
        }
    }

    /**
     * Registers the provider interface and records which of its methods the provider class
     * implements with a constant true or -1 result. Those methods are stored under numbered keys. When any
     * method cannot be classified, nothing at all is stored.
     */
    private static void resolvePhotoProviderDefaults(
        ResolverState state,
        ClassData providerClass,
        ClassData photoProviderInterface
    ) {
        // Stops unless the candidate is an interface distinct from the provider class itself.
        if (photoProviderInterface == null
            || !Modifier.isInterface(photoProviderInterface.getModifiers())
            || providerClass.equals(photoProviderInterface)) {
            return;
        }

        // The found methods are held here until the loop completes, so that an early return leaves
        // the state untouched.
        Map<String, MethodData> methods = new HashMap<>();
        for (MethodData method : photoProviderInterface.getMethods()) {
            String prefix;
            if (state.isStatic(method)) {
                continue;
            }
            // The implementation is matched by name, return type and parameter types together.
            List<MethodData> implMethods =
                state.methods(
                    providerClass,
                    impl -> impl.getName().equals(method.getName())
                        && impl.getReturnTypeName().equals(method.getReturnTypeName())
                        && impl.getParamTypeNames().equals(method.getParamTypeNames())
                );
            MethodData implMethod = state.unique(implMethods, "PhotoViewer provider " + method.getName());
            // One unmatched interface method ends the whole resolution, before the class or any
            // method is stored.
            if (implMethod == null) {
                return;
            }
            List<String> opNames = implMethod.getOpNames();

            // Classify trivial implementations by their opcodes and constant; any other shape aborts.
            if ("boolean".equals(method.getReturnTypeName())) {
                // Boolean methods that return true have one of two shapes: a constant 1 returned,
                // or an instance-of result xor'd with 1. Returning a plain instance-of result, or
                // a constant 0, is accepted without a key. Any other body aborts.
                if ((opNames.equals(Arrays.asList("const/4", "return")) && state.hasInt(implMethod, 1))
                    || (opNames.equals(Arrays.asList("instance-of", "xor-int/lit8", "return")) && state.hasInt(implMethod, 1))) {
                    prefix = "photoProvider.true.";
                } else if (opNames.equals(Arrays.asList("instance-of", "return"))
                    || (opNames.equals(Arrays.asList("const/4", "return")) && state.hasInt(implMethod, 0))) {
                    prefix = null;
                } else {
                    return;
                }
            } else if ("int".equals(method.getReturnTypeName())) {
                // Int methods must be a single constant return. -1 gets a key, 0 is accepted
                // without a key, and any other constant aborts.
                if (!opNames.equals(Arrays.asList("const/4", "return"))) {
                    return;
                }
                if (state.hasInt(implMethod, -1)) {
                    prefix = "photoProvider.minusOne.";
                } else if (state.hasInt(implMethod, 0)) {
                    prefix = null;
                } else {
                    return;
                }
            } else {
                // Methods with any other return type are accepted without inspecting their body.
                prefix = null;
            }
            if (prefix != null) {
                // The counter is methods.size(), shared across both prefixes. For example, a true
                // method found first gets "photoProvider.true.0", and a -1 method found after it
                // gets "photoProvider.minusOne.1".
                methods.put(prefix + methods.size(), method);
            }
        }

        // The provider class is registered only after every non-static interface method has passed
        // the checks above.
        state.putClass("org.telegram.ui.PhotoViewer$PhotoViewerProvider", photoProviderInterface);
        for (Map.Entry<String, MethodData> entry : methods.entrySet()) {
            state.putMethod(entry.getKey(), entry.getValue());
        }
    }


    /*
     * Finds members of Telegram UI and media classes inside the loaded app by their shape rather than
     * by their names: parameter and return types, constant strings and ints, which fields a method
     * reads or writes, and which methods it calls. Each hit is stored in the shared ResolverState
     * under a short key such as "fcv.checkPlayer". Classes are first fetched from that same state by
     * their Java names, and each block below works on one class and is skipped when that class is
     * absent. Several lookups feed later ones: the SpeedIconDrawable setter identifies
     * updatePlaybackButton, checkPlayer identifies the title views and updateStyle, and
     * updateProgress2 identifies MessageObject progress fields. Because of this, the order of the
     * blocks matters.
     */
    /**
     * Returns nothing, because results are written into the state by key. The null checks on each
     * fetched class decide which groups of keys can be filled in a given run.
     */
    private static void resolveUiWidgetMembers(ResolverState state) {
        ClassData fcv = state.getClass("org.telegram.ui.Components.FragmentContextView");
        ClassData speedIconDrawable = state.getClass("org.telegram.ui.Components.SpeedIconDrawable");
        ClassData animatedTextDrawable = state.getClass("org.telegram.ui.Components.AnimatedTextDrawable");
        ClassData playPauseDrawable = state.getClass("org.telegram.ui.Components.PlayPauseDrawable");
        ClassData mo = state.getClass("org.telegram.messenger.MessageObject");
        ClassData apa = state.getClass("org.telegram.ui.Components.AudioPlayerAlert");
        ClassData apc = state.getClass("org.telegram.ui.Cells.AudioPlayerCell");
        ClassData bottomSheet = state.getClass("org.telegram.ui.ActionBar.BottomSheet");
        ClassData itemOptions = state.getClass("org.telegram.ui.Components.ItemOptions");
        ClassData actionBar = state.getClass("org.telegram.ui.ActionBar.ActionBar");
        ClassData actionBarMenu = state.getClass("org.telegram.ui.ActionBar.ActionBarMenu");
        ClassData actionBarMenuItem = state.getClass("org.telegram.ui.ActionBar.ActionBarMenuItem");
        ClassData actionBarMenuSubItem = state.getClass("org.telegram.ui.ActionBar.ActionBarMenuSubItem");
        ClassData actionBarPopupWindow = state.getClass("org.telegram.ui.ActionBar.ActionBarPopupWindow");
        ClassData backupImageView = state.getClass("org.telegram.ui.Components.BackupImageView");
        ClassData imageLocation = state.getClass("org.telegram.messenger.ImageLocation");
        ClassData seekBarView = state.getClass("org.telegram.ui.Components.SeekBarView");
        ClassData seekBarViewDelegate = state.getClass("org.telegram.ui.Components.SeekBarView$SeekBarViewDelegate");
        ClassData rLottieImageView = state.getClass("org.telegram.ui.Components.RLottieImageView");
        ClassData numberPicker = state.getClass("org.telegram.ui.Components.NumberPicker");
        ClassData resourcesProvider = state.getClass("org.telegram.ui.ActionBar.Theme$ResourcesProvider");
        ClassData radialProgress2 = state.getClass("org.telegram.ui.Components.RadialProgress2");
        ClassData imageReceiver = state.getClass("org.telegram.messenger.ImageReceiver");
        ClassData mediaController = state.getClass("org.telegram.messenger.MediaController");
        ClassData onClickHelper = state.getClass("org.telegram.ui.Components.FragmentContextView$OnClickHelper");
        // MediaController methods are read back by key here and used only as call targets. Any
        // method found to call them counts as a caller.
        MethodData playMessageMethod = state.getMethodByKey(mediaController, "mc.playMessage");
        MethodData setPlaybackSpeedMethod = state.getMethodByKey(mediaController, "mc.setPlaybackSpeed");

        // SpeedIconDrawable setValue(float, boolean)
        MethodData setValue = speedIconDrawable == null ? null : state.putMethod("sid.setValue", state.unique(state.methods(speedIconDrawable, m ->
            !state.isStatic(m) &&
            m.getParamTypeNames().equals(Arrays.asList("float", "boolean"))), "sid.setValue"));

        // FragmentContextView fields and methods
        if (fcv != null) {
            // Each typed-field lookup below keeps the single field of FragmentContextView whose
            // declared type is the named class.
            if (speedIconDrawable != null) {
                state.putField("fcv.speedDrawable", state.unique(state.fields(fcv, f ->
                    speedIconDrawable.getName().equals(f.getTypeName())), "fcv.speedDrawable"));
            }
            if (playPauseDrawable != null) {
                state.putField("fcv.playPauseDrawable", state.unique(state.fields(fcv, f ->
                    playPauseDrawable.getName().equals(f.getTypeName())), "fcv.playPauseDrawable"));
            }
            // The field typed as MessageObject is taken as the view's last message.
            state.putField("fcv.lastMessage", state.unique(state.fields(fcv, f ->
                mo.getName().equals(f.getTypeName())), "fcv.lastMessage"));
            // Matched as an instance void method taking one boolean whose string constants include
            // " - ". The result is kept because the title and style lookups below inspect what
            // this method reads and calls.
            MethodData checkPlayer = state.putMethod("fcv.checkPlayer", state.unique(state.methods(fcv, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                "void".equals(m.getReturnTypeName()) &&
                state.usingStrings(m).contains(" - ")), "fcv.checkPlayer"));
            // setValue is the only instance (float, boolean) method of SpeedIconDrawable, matched
            // above. updatePlaybackButton is then found as the instance void (boolean) method of
            // FragmentContextView that calls it.
            if (setValue != null) {
                MethodData updatePlaybackButton = state.putMethod("fcv.updatePlaybackButton", state.unique(state.methods(fcv, m ->
                    !state.isStatic(m) &&
                    m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                    "void".equals(m.getReturnTypeName()) &&
                    state.invokesMethod(m, setValue)), "fcv.updatePlaybackButton"));
                // A method that reads a flag without writing it points to a flag that is fixed
                // elsewhere. The flag that survives this filter becomes isMusic.
                if (updatePlaybackButton != null) {
                    // boolean fields of FragmentContextView that are read but not written
                    List<FieldData> isMusicCandidates = new ArrayList<>();
                    // For example, if the method reads boolean fields a and b of
                    // FragmentContextView and also writes b, then only a remains as a candidate.
                    Set<FieldData> writtenFields = state.writeFields(updatePlaybackButton);
                    // Only boolean fields declared on FragmentContextView itself are considered,
                    // so booleans of other objects read by the method are ignored.
                    for (FieldData f : state.readFieldsOf(updatePlaybackButton, fcv.getName(), "boolean")) {
                        if (!writtenFields.contains(f)) {
                            isMusicCandidates.add(f);
                        }
                    }
                    // If zero or several fields remain, unique is left to decide.
                    state.putField("fcv.isMusic", state.unique(isMusicCandidates, "fcv.isMusic"));
                }
            }
            // Everything in this block depends on checkPlayer, so nothing here is resolved when it
            // is missing.
            if (checkPlayer != null) {
                // Fields whose type extends an app class with a (CharSequence, boolean) method
                List<FieldData> titleCandidates = new ArrayList<>();
                // This holds the type of the most recent qualifying field. It is needed to reach
                // the shared superclass and to match the subtitle field by the same type.
                ClassData titleViewClass = null;
                // A field qualifies when checkPlayer reads it, FragmentContextView declares it,
                // its type is an app class, and that type's superclass is also an app class that
                // has an instance (CharSequence, boolean) method.
                for (FieldData f : state.readFields(checkPlayer)) {
                    // isAppType keeps out framework types such as TextView, whose superclasses
                    // would never carry the app's own setter.
                    if (f.getDeclaredClassName().equals(fcv.getName()) && state.isAppType(f.getTypeName())) {
                        ClassData fieldClass = state.getClass(f.getTypeName());
                        // The superclass check stops at the direct parent. A type whose setter
                        // sits two levels up does not qualify.
                        if (fieldClass != null && fieldClass.getSuperClass() != null
                                && state.isAppType(fieldClass.getSuperClass().getName())
                                && !state.methods(fieldClass.getSuperClass(), m ->
                                    !state.isStatic(m) &&
                                    m.getParamTypeNames().equals(Arrays.asList(CharSequence.class.getName(), "boolean"))).isEmpty()) {
                            titleCandidates.add(f);
                            titleViewClass = fieldClass;
                        }
                    }
                }
                if (titleViewClass != null) {
                    // TextViewSwitcher is registered as the superclass of the title field's type,
                    // not looked up by name. The setText search below therefore runs on that
                    // superclass.
                    ClassData textViewSwitcher = state.putClass("org.telegram.ui.Components.TextViewSwitcher",
                        titleViewClass.getSuperClass());
                    // The subtitle field has the same type and may also be read in checkPlayer.
                    // unique then receives both, and the subtitle is told apart only through
                    // didReceivedNotification below.
                    state.putField("fcv.titleView", state.unique(titleCandidates, "fcv.titleView"));
                    state.putMethod("tvs.setText", state.unique(state.methods(textViewSwitcher, m ->
                        !state.isStatic(m) &&
                        m.getParamTypeNames().equals(Arrays.asList(CharSequence.class.getName(), "boolean"))), "tvs.setText"));
                    // didReceivedNotification is the one lookup in this block done by name, which
                    // works because it overrides a named interface method.
                    MethodData didReceivedNotification = state.unique(state.methods(fcv, m ->
                        "didReceivedNotification".equals(m.getName())), "fcv.didReceivedNotification");
                    if (didReceivedNotification != null) {
                        // The subtitle is the field of the title view's type that
                        // didReceivedNotification reads.
                        state.putField("fcv.subtitleView", state.unique(state.readFieldsOf(didReceivedNotification,
                            fcv.getName(), titleViewClass.getName()), "fcv.subtitleView"));
                    }
                }
                // updateStyle is an instance void (int) method that checkPlayer calls and that
                // writes at least one int field of FragmentContextView. The int field it writes
                // then becomes currentStyle.
                MethodData updateStyle = state.unique(state.methods(fcv, m ->
                    !state.isStatic(m) &&
                    m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                    "void".equals(m.getReturnTypeName()) &&
                    state.invokesMethod(checkPlayer, m) &&
                    !state.writeFieldsOf(m, fcv.getName(), "int").isEmpty()), "fcv.updateStyle");
                if (updateStyle != null) {
                    state.putField("fcv.currentStyle", state.unique(state.writeFieldsOf(updateStyle, fcv.getName(), "int"), "fcv.currentStyle"));
                }
            }
            // onAttachedToWindow is a framework override, so it can be matched by name with zero
            // parameters.
            MethodData onAttach = state.unique(state.methods(fcv, m ->
                "onAttachedToWindow".equals(m.getName()) && m.getParamCount() == 0), "fcv.onAttach");
            if (onAttach != null) {
                // final instance boolean fields read in onAttachedToWindow
                List<FieldData> isLocationCandidates = new ArrayList<>();
                // Among the booleans read on attach, only final instance fields are kept, because
                // a flag fixed at construction is what is wanted here. For example, reading final
                // flag x and mutable flag y leaves only x.
                for (FieldData f : state.readFieldsOf(onAttach, fcv.getName(), "boolean")) {
                    if (!Modifier.isStatic(f.getModifiers()) && Modifier.isFinal(f.getModifiers())) {
                        isLocationCandidates.add(f);
                    }
                }
                state.putField("fcv.isLocation", state.unique(isLocationCandidates, "fcv.isLocation"));
            }
        }

        // FragmentContextView OnClickHelper contextView field and onClick
        if (onClickHelper != null) {
            // The click helper is tied back to its view through its field typed as
            // FragmentContextView. onClick is taken as the single one-argument method of that
            // name.
            state.putField("fcvClick.contextView", state.unique(state.fields(onClickHelper, f -> fcv.getName().equals(f.getTypeName())), "fcvClick.contextView"));
            state.putMethod("fcvClick.onClick", state.unique(state.methods(onClickHelper, m -> "onClick".equals(m.getName()) && m.getParamCount() == 1), "fcvClick.onClick"));
        }

        // FragmentContextView SpeedHelper: holds a FragmentContextView and invokes MediaController.setPlaybackSpeed
        if (setPlaybackSpeedMethod != null && fcv != null) {
            // DexKit searches for the class that declares a FragmentContextView field and has a
            // method calling a MediaController method named like setPlaybackSpeed. The call is
            // matched by declaring class and name only, so any overload counts.
            ClassData fcvSpeedHelper = state.putClass("org.telegram.ui.Components.FragmentContextView$SpeedHelper", state.findUniqueClass("FCVSpeedHelper", FindClass.create().matcher(ClassMatcher.create().addFieldForType("org.telegram.ui.Components.FragmentContextView").addMethod(MethodMatcher.create().addInvoke(MethodMatcher.create().declaredClass(mediaController.getName()).name(setPlaybackSpeedMethod.getName()))))));
            if (fcvSpeedHelper != null) {
                state.putField("fcvSpeed.contextView", state.unique(state.fields(fcvSpeedHelper, f -> fcv.getName().equals(f.getTypeName())), "fcvSpeed.contextView"));
                // This walks the helper's methods directly instead of using unique. The first
                // instance void one-argument method that calls setPlaybackSpeed is stored, and the
                // loop stops there.
                for (var m : fcvSpeedHelper.getMethods()) {
                    if (!state.isStatic(m) && m.getParamCount() == 1 && "void".equals(m.getReturnTypeName()) && state.invokesMethod(m, setPlaybackSpeedMethod)) {
                        state.putMethod("fcvSpeed.onItemClick", m);
                        break;
                    }
                }
            }
        }

        // AudioPlayerAlert lastInstance/optionsButton fields and methods
        if (apa != null && actionBarMenuItem != null) {
            // lastInstance is the field of AudioPlayerAlert typed as AudioPlayerAlert itself.
            var lastInstanceCandidates = state.fields(apa, f ->
                apa.getName().equals(f.getTypeName()));
            state.putField("apa.lastInstance", state.unique(lastInstanceCandidates, "apa.lastInstance"));
            // These are instance void (int) methods of ActionBarMenuItem that call something with
            // findViewWithTag in its name. Their names feed an extra filter for the options
            // button.
            var findViewMethods = state.methods(actionBarMenuItem, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokesNameContains(m, "findViewWithTag"));
            var findViewNames = new HashSet<String>();
            for (var fm : findViewMethods) {
                findViewNames.add(fm.getName());
            }
            // The options button is an ActionBarMenuItem field for which some AudioPlayerAlert
            // method reads it and calls setIconColor on it, a method also calls
            // setAdditionalYOffset, and a method also calls one of the findViewWithTag users. With
            // no such users found, that last filter is skipped rather than rejecting every field.
            var actionBarMenuItemCandidates = state.fields(apa, f ->
                actionBarMenuItem.getName().equals(f.getTypeName()) &&
                state.anyMethodReadsAndInvokes(apa, f, state.methodDescriptorMatch(actionBarMenuItem.getName(), "setIconColor")) &&
                state.anyMethodReadsAndInvokes(apa, f, state.methodDescriptorMatch(actionBarMenuItem.getName(), "setAdditionalYOffset")) &&
                (findViewNames.isEmpty() || state.anyMethodReadsAndInvokes(apa, f, m ->
                    actionBarMenuItem.getName().equals(m.getDeclaredClassName()) &&
                    findViewNames.contains(m.getName()))));
            state.putField("apa.optionsButton", state.unique(actionBarMenuItemCandidates, "apa.optionsButton"));

            // AudioPlayerAlert getArtworkLocation (static method in AudioPlayerAlert: MessageObject -> ImageLocation)
            if (imageLocation != null) {
                // getArtworkLocation is identified purely by signature: a static method from
                // MessageObject to ImageLocation.
                state.putMethod("apa.getArtworkLocation", state.unique(state.methods(apa, m ->
                    state.isStatic(m) &&
                    m.getParamTypeNames().equals(Collections.singletonList(mo.getName())) &&
                    imageLocation.getName().equals(m.getReturnTypeName())), "apa.getArtworkLocation"));
            }

            // AudioPlayerAlert updateTitle method (uses the "-:--" string)
            state.putMethod("apa.updateTitle", state.unique(state.methods(apa, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                state.usingStrings(m).contains("-:--")), "apa.updateTitle"));

            // AudioPlayerAlert updateProgress2 method (invokes MessageObject.getDuration())
            var moGetDuration = state.getMethodByKey(mo, "mo.getDuration");
            // This needs mo.getDuration resolved earlier. Without it, updateProgress2 stays null
            // and the three MessageObject progress keys below are not attempted.
            MethodData updateProgress2 = moGetDuration != null ? state.putMethod("apa.updateProgress2", state.unique(state.methods(apa, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Arrays.asList(mo.getName(), "boolean")) &&
                state.invokesMethod(m, moGetDuration)), "apa.updateProgress2")) : null;
            if (updateProgress2 != null) {
                // Inside updateProgress2, the one float field of MessageObject that is read
                // becomes audioProgress, and the one int field that is written becomes
                // audioProgressSec.
                state.putField("mo.audioProgress", state.unique(state.readFieldsOf(updateProgress2, mo.getName(), "float"), "mo.audioProgress"));
                state.putField("mo.audioProgressSec", state.unique(state.writeFieldsOf(updateProgress2, mo.getName(), "int"), "mo.audioProgressSec"));
                if (playMessageMethod != null) {
                    // audioProgressMs is an int field of MessageObject that playMessage both reads
                    // and writes, with the two other known int fields removed by name.
                    var moPlayMessageFields = new ArrayList<FieldData>();
                    for (var f : state.readFieldsOf(playMessageMethod, mo.getName(), "int")) {
                        // currentAccount is excluded through its stored name. If that key was
                        // never stored, this check cannot exclude it.
                        if (f.getName().equals(state.fieldNameOf("mo.currentAccount"))) continue;
                        // This exclusion relies on audioProgressSec having been stored two lines
                        // above. That is why this lookup comes after the updateProgress2 block.
                        if (f.getName().equals(state.fieldNameOf("mo.audioProgressSec"))) continue;
                        if (state.writesField(playMessageMethod, f)) {
                            moPlayMessageFields.add(f);
                        }
                    }
                    state.putField("mo.audioProgressMs", state.unique(moPlayMessageFields, "mo.audioProgressMs"));
                }
            }
        }
        // AudioPlayerCell didPressedButton/updateButtonState methods + radialProgress fields
        if (apc != null) {
            // didPressedButton is the no-argument instance void method of AudioPlayerCell that
            // calls MediaController.playMessage.
            state.putMethod("apc.didPressedButton", state.unique(state.methods(apc, m ->
                !state.isStatic(m) &&
                m.getParamCount() == 0 &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokesMethod(m, playMessageMethod)), "apc.didPressedButton"));
            // updateButtonState is matched by signature alone: an instance void (boolean, boolean)
            // method.
            state.putMethod("apc.updateButtonState", state.unique(state.methods(apc, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Arrays.asList("boolean", "boolean")) &&
                "void".equals(m.getReturnTypeName())), "apc.updateButtonState"));
            if (radialProgress2 != null) {
                // The RadialProgress2-typed field and the MessageObject-typed field of the cell
                // are each taken by type.
                var rp2Candidates = state.fields(apc, f ->
                    radialProgress2.getName().equals(f.getTypeName()));
                state.putField("apc.radialProgress", state.unique(rp2Candidates, "apc.radialProgress"));
            }
            // Find MessageObject field in AudioPlayerCell
            var moCandidates = state.fields(apc, f ->
                mo.getName().equals(f.getTypeName()));
            state.putField("apc.currentMessage", state.unique(moCandidates, "apc.currentMessage"));
        }

        // RadialProgress2.overlayImageView field
        if (radialProgress2 != null && imageReceiver != null) {
            // overlayImageView is the ImageReceiver-typed field of RadialProgress2.
            state.putField("rp2.overlayImageView", state.unique(state.fields(radialProgress2, f ->
                imageReceiver.getName().equals(f.getTypeName())), "rp2.overlayImageView"));
        }

        // ImageReceiver setCrossfadeWithOldImage and setImageBitmap methods
        if (imageReceiver != null) {
            // A candidate setter is an instance void (boolean) method that writes exactly one
            // field. It is accepted only if a matching getter exists.
            for (var m : state.methods(imageReceiver, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                "void".equals(m.getReturnTypeName()) &&
                state.writeFields(m).size() == 1)) {
                // The size check above guarantees exactly one written field, so taking the first
                // element is enough.
                var writtenField = state.writeFields(m).iterator().next();
                // The getter must be a no-argument boolean method that reads the setter's field
                // and exactly two fields overall, both of them booleans of ImageReceiver. For
                // example, a setter writing x qualifies if some getter reads exactly x and y, both
                // ImageReceiver booleans.
                var readMethods = state.methods(imageReceiver, rm ->
                    !state.isStatic(rm) &&
                    rm.getParamCount() == 0 &&
                    "boolean".equals(rm.getReturnTypeName()) &&
                    state.readsField(rm, writtenField) &&
                    state.readFields(rm).size() == 2 &&
                    state.readFieldsOf(rm, imageReceiver.getName(), "boolean").size() == 2);
                if (!readMethods.isEmpty()) {
                    // Each setter that passes is stored under the same key, so the result relies
                    // on only one passing.
                    state.putMethod("ir.setCrossfadeWithOldImage", m);
                }
            }
            // setImageBitmap is an instance void (Bitmap) method that constructs a BitmapDrawable.
            // No descriptor is passed for that constructor, unlike the calls below that pass one
            // such as "(int)void".
            var setImgMethod = state.unique(state.methods(imageReceiver, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList(Bitmap.class.getName())) &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokes(m, BitmapDrawable.class.getName(), "<init>", null)), "ir.setImageBitmap");
            state.putMethod("ir.setImageBitmap", setImgMethod);
        }

        if (bottomSheet != null) {
            // customView is the ViewGroup-typed field of BottomSheet for which
            // anyMethodReadsOnlyAndAddsView holds.
            state.putField("bs.customView", state.unique(state.fields(bottomSheet, f ->
                ViewGroup.class.getName().equals(f.getTypeName()) &&
                state.anyMethodReadsOnlyAndAddsView(bottomSheet, f)), "bs.customView"));
            // fixNavigationBar1 is the instance (int) method that writes exactly six fields. A
            // change in that count makes it unresolvable.
            state.putMethod("bs.fixNavigationBar1", state.unique(state.methods(bottomSheet, m ->
                !state.isStatic(m) && 
                m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                state.writeFields(m).size() == 6), "bs.fixNavigationBar1"));
            // fixNavigationBar0 is a no-argument void method that calls some BottomSheet (int)void
            // method and passes the hasInt check for 0.
            state.putMethod("bs.fixNavigationBar0", state.unique(state.methods(bottomSheet, m ->
                !state.isStatic(m) &&
                m.getParamCount() == 0 &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokesDescriptorOnClass(m, bottomSheet.getName(), "(int)void") &&
                state.hasInt(m, 0)), "bs.fixNavigationBar0"));
            // setBackgroundColor is the instance (int) method that calls Drawable.setColorFilter.
            state.putMethod("bs.setBackgroundColor", state.unique(state.methods(bottomSheet, m ->
                !state.isStatic(m) && 
                m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                state.invokes(m, Drawable.class.getName(), "setColorFilter", null)), "bs.setBackgroundColor"));
            // setCanDismissWithSwipe is an instance (boolean) method calling
            // View.setTranslationY(float). setUseLightStatusBar is the instance (boolean) method
            // that uses the int constant 8192.
            state.putMethod("bs.setCanDismissWithSwipe", state.unique(state.methods(bottomSheet, m ->
                    !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                    state.invokes(m, View.class.getName(), "setTranslationY", "(float)void")), "bs.setCanDismissWithSwipe"));
            state.putMethod("bs.setUseLightStatusBar", state.unique(state.methods(bottomSheet, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                    state.hasInt(m, 8192)), "bs.setUseLightStatusBar"));
            // skipDismissAnimation is a plain flag setter: no arguments, no calls, and exactly one
            // written field, which is a BottomSheet boolean.
            state.putMethod("bs.skipDismissAnimation", state.unique(state.methods(bottomSheet, m -> 
                !state.isStatic(m) &&
                m.getParamCount() == 0 &&
                "void".equals(m.getReturnTypeName()) &&
                state.invokedMethods(m).isEmpty() &&
                state.writeFields(m).size() == 1 &&
                state.writeFieldsOf(m, bottomSheet.getName(), "boolean").size() == 1), "bs.skipDismissAnimation"));
            // setApplyBottomPadding takes a boolean, calls nothing, and writes exactly two fields,
            // both of them BottomSheet booleans.
            state.putMethod("bs.setApplyBottomPadding", state.unique(state.methods(bottomSheet, m -> 
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("boolean")) &&
                state.invokedMethods(m).isEmpty() &&
                state.writeFields(m).size() == 2 &&
                state.writeFieldsOf(m, bottomSheet.getName(), "boolean").size() == 2), "bs.setApplyBottomPadding"));
        }

        if (numberPicker != null) {
            // Both NumberPicker lookups are by name and one parameter, and each is stored only
            // when found.
            var npListener = state.unique(state.methods(numberPicker, m ->
                "setOnValueChangedListener".equals(m.getName()) && m.getParamCount() == 1), "np.setOnValueChangedListener");
            if (npListener != null) state.putMethod("np.setOnValueChangedListener", npListener);
            var npFormatter = state.unique(state.methods(numberPicker, m ->
                "setFormatter".equals(m.getName()) && m.getParamCount() == 1), "np.setFormatter");
            if (npFormatter != null) state.putMethod("np.setFormatter", npFormatter);
        }

        if (itemOptions != null && actionBarMenuSubItem != null) {
            // show and dismiss are no-argument instance methods, told apart by calling something
            // whose name contains showAtLocation or removeOnScrollChangedListener.
            state.putMethod("io.show", state.unique(state.methods(itemOptions, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && state.invokesNameContains(m, "showAtLocation")), "io.show"));
            state.putMethod("io.dismiss", state.unique(state.methods(itemOptions, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && state.invokesNameContains(m, "removeOnScrollChangedListener")), "io.dismiss"));
            // addView takes exactly one ActionBarMenuSubItem and calls its setSelectorColor(int).
            state.putMethod("io.addView", state.unique(state.methods(itemOptions, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList(actionBarMenuSubItem.getName())) 
                    && state.invokes(m, actionBarMenuSubItem.getName(), "setSelectorColor", "(int)void")), "io.addView"));
            // scrimView is the final field whose declared type is exactly View. The lambda
            // parameter here is a field, despite being named m.
            state.putField("io.scrimView", state.unique(state.fields(itemOptions, m -> 
                    Modifier.isFinal(m.getModifiers()) && View.class.getName().equals(m.getTypeName())), "io.scrimView"));
            if (resourcesProvider != null) {
                state.putField("io.resourcesProvider", state.unique(state.fields(itemOptions, f -> 
                        resourcesProvider.getName().equals(f.getTypeName())), "io.resourcesProvider"));
            }
            if (actionBarPopupWindow != null) {
                // The popup field's type must directly extend ActionBarPopupWindow. A field
                // declared as ActionBarPopupWindow itself, or as a grandchild of it, does not
                // match.
                state.putField("io.actionBarPopupWindow", state.unique(state.fields(itemOptions, f -> {
                    var cls = state.getClass(f.getTypeName()); 
                    return cls != null && cls.getSuperClass() != null && actionBarPopupWindow.getName().equals(cls.getSuperClass().getName());
                }), "io.actionBarPopupWindow"));
            }
        }

        if (actionBar != null && actionBarMenu != null && actionBarMenuItem != null) {
            // createMenu is the no-argument method returning ActionBarMenu that calls
            // ViewGroup.addView.
            state.putMethod("ab.createMenu", state.unique(state.methods(actionBar, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && actionBarMenu.getName().equals(m.getReturnTypeName())
                    && state.invokes(m, ViewGroup.class.getName(), "addView", null)), "ab.createMenu"));
            // These two ActionBarMenu helpers serve only as call targets for picking out the
            // matching ActionBar (int, boolean) setters below.
            var updateItemsColor = state.unique(state.methods(actionBarMenu, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && state.invokes(m, actionBarMenuItem.getName(), "setIconColor", "(int)void")), "abm.updateItemsColor");
            var updateItemsBgColor = state.unique(state.methods(actionBarMenu, m -> 
                    !state.isStatic(m) && m.getParamCount() == 0 && state.invokesNameContains(m, "setBackgroundDrawable")), "abm.updateItemsBgColor");
            if (updateItemsColor != null) {
                // Both ActionBar setters share the signature (int, boolean), so only the helper
                // each one calls tells them apart.
                state.putMethod("ab.setItemsColor", state.unique(state.methods(actionBar, m -> 
                        !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("int", "boolean")) 
                        && state.invokesMethod(m, updateItemsColor)), "ab.setItemsColor"));
            }
            if (updateItemsBgColor != null) {
                state.putMethod("ab.setItemsBackgroundColor", state.unique(state.methods(actionBar, m -> 
                        !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("int", "boolean")) 
                        && state.invokesMethod(m, updateItemsBgColor)), "ab.setItemsBackgroundColor"));
            }
            // addItem is the (int, int) method returning ActionBarMenuItem that makes exactly two
            // calls. This singles out one overload among several with that return type.
            state.putMethod("abm.addItem", state.unique(state.methods(actionBarMenu, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("int", "int")) 
                    && actionBarMenuItem.getName().equals(m.getReturnTypeName())
                    && state.invokedMethods(m).size() == 2), "abm.addItem"));
        }

        if (actionBarMenuItem != null && actionBarMenuSubItem != null) {
            // The third parameter may be either CharSequence or String, so both forms of the
            // signature are accepted.
            state.putMethod("abmi.addSubItem", state.unique(state.methods(actionBarMenuItem, m -> 
                    !state.isStatic(m) && 
                    (m.getParamTypeNames().equals(Arrays.asList("int", "int", CharSequence.class.getName()))
                    || m.getParamTypeNames().equals(Arrays.asList("int", "int", String.class.getName()))) 
                    && actionBarMenuSubItem.getName().equals(m.getReturnTypeName())), "abmi.addSubItem"));
            if (actionBarPopupWindow != null) {
                // closeSubMenu calls ActionBarPopupWindow.dismiss(). toggleSubMenu touches that
                // class but never calls dismiss, and makes at most three calls, which keeps the
                // two apart.
                state.putMethod("abmi.closeSubMenu", state.unique(state.methods(actionBarMenuItem, m -> 
                        !state.isStatic(m) && m.getParamCount() == 0 && "void".equals(m.getReturnTypeName())
                        && state.invokes(m, actionBarPopupWindow.getName(), "dismiss", "()void")), "abmi.closeSubMenu"));
                state.putMethod("abmi.toggleSubMenu", state.unique(state.methods(actionBarMenuItem, m -> 
                        !state.isStatic(m) && m.getParamCount() == 0 && "void".equals(m.getReturnTypeName())
                        && state.invokesClass(m, actionBarPopupWindow.getName())
                        && !state.invokes(m, actionBarPopupWindow.getName(), "dismiss", "()void") 
                        && state.invokedMethods(m).size() <= 3), "abmi.toggleSubMenu"));
            }
        }

        if (actionBarMenuSubItem != null) {
            // setColors is the (int, int) method that calls both setTextColor and setIconColor.
            state.putMethod("abmsi.setColors", state.unique(state.methods(actionBarMenuSubItem, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("int", "int"))
                    && state.invokesNameContains(m, "setTextColor") && state.invokesNameContains(m, "setIconColor")), "abmsi.setColors"));
            // Either order of three ints and a boolean is accepted.
            state.putMethod("abmsi.setEnabledByColor4", state.unique(state.methods(actionBarMenuSubItem, m -> 
                    !state.isStatic(m) && 
                    (m.getParamTypeNames().equals(Arrays.asList("int", "int", "int", "boolean"))
                    || m.getParamTypeNames().equals(Arrays.asList("boolean", "int", "int", "int")))), "abmsi.setEnabledByColor4"));
            // setTextAndIcon3 is matched by the exact parameter list (CharSequence, int,
            // Drawable).
            state.putMethod("abmsi.setTextAndIcon3", state.unique(state.methods(actionBarMenuSubItem, m -> 
                    !state.isStatic(m) && 
                    m.getParamTypeNames().equals(Arrays.asList(CharSequence.class.getName(), "int", Drawable.class.getName()))), "abmsi.setTextAndIcon3"));
        }

        if (playPauseDrawable != null) {
            // setPause is the only instance (boolean, boolean) method of PlayPauseDrawable.
            state.putMethod("ppd.setPause", state.unique(state.methods(playPauseDrawable, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Arrays.asList("boolean", "boolean"))), "ppd.setPause"));
        }
        if (speedIconDrawable != null) {
            // When AnimatedTextDrawable is absent, the predicate rejects every field, so unique
            // receives an empty list.
            var animatedTextField = state.unique(state.fields(speedIconDrawable, f -> animatedTextDrawable != null && animatedTextDrawable.getName().equals(f.getTypeName())), "sid.animatedText");
            state.putField("sid.animatedText", animatedTextField);
            // paint is the Paint-typed field of SpeedIconDrawable.
            var paintField = state.unique(state.fields(speedIconDrawable, f -> Paint.class.getName().equals(f.getTypeName())), "sid.paint");
            state.putField("sid.paint", paintField);
        }
        if (animatedTextDrawable != null) {
            // setTextColor is the instance (int) method calling Paint.setColor(int).
            state.putMethod("atd.setTextColor", state.unique(state.methods(animatedTextDrawable, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Collections.singletonList("int")) &&
                state.invokes(m, Paint.class.getName(), "setColor", "(int)void")), "atd.setTextColor"));
        }
        if (rLottieImageView != null) {
            state.putMethod("rliv.setAnimation3", state.unique(state.methods(rLottieImageView, m ->
                !state.isStatic(m) &&
                m.getParamTypeNames().equals(Arrays.asList("int", "int", "int"))), "rliv.setAnimation3"));
            // Either order of int and String is accepted.
            state.putMethod("rliv.setLayerColor", state.unique(state.methods(rLottieImageView, m ->
                !state.isStatic(m) &&
                (m.getParamTypeNames().equals(Arrays.asList("int", "java.lang.String")) ||
                 m.getParamTypeNames().equals(Arrays.asList("java.lang.String", "int")))), "rliv.setLayerColor"));
            // onAttachedToWindow is excluded by name. The match must be the other no-argument void
            // method that calls something named with "start".
            state.putMethod("rliv.playAnimation", state.unique(state.methods(rLottieImageView, m ->
                !state.isStatic(m) && m.getParamCount() == 0 &&
                "void".equals(m.getReturnTypeName()) &&
                !"onAttachedToWindow".equals(m.getName()) &&
                state.invokesNameContains(m, "start")), "rliv.playAnimation"));
        }
        if (seekBarView != null && seekBarViewDelegate != null) {
            // setProgress is told apart from other (float, boolean) methods by its call to
            // View.invalidate().
            state.putMethod("sbv.setProgress", state.unique(state.methods(seekBarView, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("float", "boolean"))
                    && state.invokes(m, View.class.getName(), "invalidate", "()void")), "sbv.setProgress"));
            // Unlike most lookups, this one applies no static check and accepts either order of
            // float and boolean.
            state.putMethod("sbvd.onSeekBarDrag", state.unique(state.methods(seekBarViewDelegate, m -> 
                m.getParamTypeNames().equals(Arrays.asList("float", "boolean"))
                || m.getParamTypeNames().equals(Arrays.asList("boolean", "float"))), "sbvd.onSeekBarDrag"));
            state.putMethod("sbvd.onSeekBarPressed", state.unique(state.methods(seekBarViewDelegate, m -> 
                    !state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("boolean"))
                    && "void".equals(m.getReturnTypeName())), "sbvd.onSeekBarPressed"));
        }

        if (backupImageView != null && imageLocation != null) {
            // setImageFull is matched by its full eight-parameter list, with ImageLocation types
            // taken from the resolved class.
            state.putMethod("biv.setImageFull", state.unique(state.methods(backupImageView, m -> 
                    !state.isStatic(m) && 
                    m.getParamTypeNames().equals(Arrays.asList(
                            imageLocation.getName(), "java.lang.String", 
                            imageLocation.getName(), "java.lang.String", 
                            Drawable.class.getName(), 
                            "java.lang.String", "int", Object.class.getName()))), "biv.setImageFull"));
            // getForPath is kept only as a way to find the path field: the String field of
            // ImageLocation that this static factory writes.
            var forPath = state.unique(state.methods(imageLocation, m -> 
                    state.isStatic(m) && m.getParamTypeNames().equals(Collections.singletonList("java.lang.String")) 
                    && imageLocation.getName().equals(m.getReturnTypeName())), "imloc.getForPath");
            if (forPath != null) {
                state.putField("imloc.path", state.unique(state.writeFieldsOf(forPath, imageLocation.getName(), "java.lang.String"), "imloc.path"));
            }
            // getForDocument is the static (PhotoSize, Document) factory returning ImageLocation.
            state.putMethod("imloc.getForDocument", state.unique(state.methods(imageLocation, m -> 
                    state.isStatic(m) && m.getParamTypeNames().equals(Arrays.asList("org.telegram.tgnet.TLRPC$PhotoSize", "org.telegram.tgnet.TLRPC$Document"))
                    && imageLocation.getName().equals(m.getReturnTypeName())), "imloc.getForDocument"));
        }
    }


    /*
     * Finds client classes, methods and static fields in the loaded dex by their structure rather than
     * their names: static or not, parameter and return types, string constants used, methods called
     * and fields read. Each match goes through state.unique with a short key and is stored in the
     * shared ResolverState under that key, where other code can look it up. Lookups are grouped by
     * owning class, and a group is skipped when its class resolved to null. Order matters: some
     * matchers use results stored earlier. getColorRp comes before getColor, addObserver before
     * removeObserver, and the three playback ids before messagePlayingDidStart.
     */
    /**
     * Looks up the target classes first, then fills method and field keys for each class that was
     * found. Any key whose class came back null stays unset. The mc.* methods are read from keys
     * that must already be stored when this runs, because several matchers here depend on them.
     */
    private static void resolveMessengerUtilMembers(ResolverState state) {
        ClassData chatActivity = state.getClass("org.telegram.ui.ChatActivity");
        ClassData fileLoader = state.getClass("org.telegram.messenger.FileLoader");
        ClassData mediaDataController = state.getClass("org.telegram.messenger.MediaDataController");
        state.getClass("org.telegram.messenger.SharedConfig");
        ClassData localeController = state.getClass("org.telegram.messenger.LocaleController");
        ClassData androidUtilities = state.getClass("org.telegram.messenger.AndroidUtilities");
        ClassData messagesController = state.getClass("org.telegram.messenger.MessagesController");
        ClassData userConfig = state.getClass("org.telegram.messenger.UserConfig");
        ClassData imageLoader = state.getClass("org.telegram.messenger.ImageLoader");
        ClassData imageLocation = state.getClass("org.telegram.messenger.ImageLocation");
        state.getClass("org.telegram.messenger.DialogObject");
        ClassData theme = state.getClass("org.telegram.ui.ActionBar.Theme");
        ClassData themeColors = state.getClass("org.telegram.ui.ActionBar.ThemeColors");
        ClassData darkThemeProvider = state.getClass("org.telegram.ui.Stories.DarkThemeResourceProvider");
        ClassData resourcesProvider = state.getClass("org.telegram.ui.ActionBar.Theme$ResourcesProvider");
        ClassData notificationCenter = state.getClass("org.telegram.messenger.NotificationCenter");
        ClassData applicationLoader = state.getClass("org.telegram.messenger.ApplicationLoader");
        ClassData launchActivity = state.getClass("org.telegram.ui.LaunchActivity");
        ClassData mediaController = state.getClass("org.telegram.messenger.MediaController");
        ClassData messageObject = state.getClass("org.telegram.messenger.MessageObject");
        ClassData photoViewer = state.getClass("org.telegram.ui.PhotoViewer");
        // These media controller methods are not searched here but fetched by key. The
        // NotificationCenter ids further down come from the int fields these methods read, and
        // updateTextureViewPosition is matched by its call to cleanupPlayer.
        MethodData mcPlayMessage = state.getMethodByKey(mediaController, "mc.playMessage");
        MethodData mcPauseMessage = state.getMethodByKey(mediaController, "mc.pauseMessage");
        MethodData mcSeekToProgress = state.getMethodByKey(mediaController, "mc.seekToProgress");
        MethodData mcSetPlaybackSpeed = state.getMethodByKey(mediaController, "mc.setPlaybackSpeed");
        MethodData mcCleanupPlayer = state.getMethodByKey(mediaController, "mc.cleanupPlayer4");

        if (fileLoader != null) {
            // Matches a static factory that takes one int and returns its own class. The same
            // shape is reused for MessagesController, UserConfig, MediaDataController and
            // NotificationCenter.
            state.putMethod("fl.getInstance", state.unique(state.methods(fileLoader, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("int"))
                    && fileLoader.getName().equals(m.getReturnTypeName())), "fl.getInstance"));
            // Several static Document-to-String methods can share this signature, so the match
            // also requires a read of the file_name_fixed field on TLRPC$Document.
            state.putMethod("fl.getDocumentFileName", state.unique(state.methods(fileLoader, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Document"))
                    && "java.lang.String".equals(m.getReturnTypeName())
                    && state.readsNamedField(m, "org.telegram.tgnet.TLRPC$Document", "file_name_fixed")), "fl.getDocumentFileName"));
            // The second parameter is compared with the name java.util.ArrayList, so a method
            // declared with List or another collection type does not match.
            state.putMethod("fl.getClosestPhotoSizeWithSize", state.unique(state.methods(fileLoader, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("int", ArrayList.class.getName()))
                    && "org.telegram.tgnet.TLRPC$PhotoSize".equals(m.getReturnTypeName())), "fl.getClosestPhotoSizeWithSize"));
            // The two loadFile overloads differ in arity and parameter types. loadFile5 needs
            // ImageLocation's name, so it is tried only when that class resolved.
            state.putMethod("fl.loadFile4", state.unique(state.methods(fileLoader, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("org.telegram.tgnet.TLRPC$Document", Object.class.getName(), "int", "int"))), "fl.loadFile4"));
            if (imageLocation != null) {
                state.putMethod("fl.loadFile5", state.unique(state.methods(fileLoader, m -> !state.isStatic(m)
                        && m.getParamTypeNames().equals(Arrays.asList(imageLocation.getName(), Object.class.getName(), "java.lang.String", "int", "int"))), "fl.loadFile5"));
            }
            // Two instance methods share the (Document, boolean) signature, so the HashMap calls
            // tell them apart. One that calls containsKey matches here. One that calls put but
            // never containsKey matches setLoadingVideoForPlayer below. A method calling both put
            // and containsKey can match only this key.
            state.putMethod("fl.setLoadingVideo", state.unique(state.methods(fileLoader, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("org.telegram.tgnet.TLRPC$Document", "boolean"))
                    && state.invokes(m, HashMap.class.getName(), "containsKey", null)), "fl.setLoadingVideo"));
            state.putMethod("fl.setLoadingVideoForPlayer", state.unique(state.methods(fileLoader, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("org.telegram.tgnet.TLRPC$Document", "boolean"))
                    && state.invokes(m, HashMap.class.getName(), "put", null)
                    && !state.invokes(m, HashMap.class.getName(), "containsKey", null)), "fl.setLoadingVideoForPlayer"));
            // The two path helpers differ only in their parameter lists; both must return
            // java.io.File.
            state.putMethod("fl.getPathToMessage", state.unique(state.methods(fileLoader, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("org.telegram.tgnet.TLRPC$Message", "boolean", "boolean"))
                    && File.class.getName().equals(m.getReturnTypeName())), "fl.getPathToMessage"));
            state.putMethod("fl.getPathToAttach", state.unique(state.methods(fileLoader, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("org.telegram.tgnet.TLObject", "boolean"))
                    && File.class.getName().equals(m.getReturnTypeName())), "fl.getPathToAttach"));
            // Requires an instance method taking one Document whose body calls exactly one method.
            // A candidate whose single call targets a (Document)void method is rejected, which
            // sets apart the overload that only hands off to another such method.
            state.putMethod("fl.cancelLoadFile", state.unique(state.methods(fileLoader, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Document"))
                    && state.invokedMethods(m).size() == 1
                    && !state.invokesDescriptor(m, "(org.telegram.tgnet.TLRPC$Document)void")), "fl.cancelLoadFile"));
        }
        if (chatActivity != null) {
            // Matched partly by calling the already resolved cleanupPlayer method, so it is
            // attempted only when that key exists.
            if (mcCleanupPlayer != null) {
                state.putMethod("ca.updateTextureViewPosition", state.unique(state.methods(chatActivity, m -> !state.isStatic(m)
                        && m.getParamTypeNames().equals(Arrays.asList("boolean", "boolean"))
                        && "void".equals(m.getReturnTypeName())
                        && state.invokesNameContains(m, "getChildCount")
                        && state.invokesMethod(m, mcCleanupPlayer)), "ca.updateTextureViewPosition"));
            }
            // Takes a (boolean, boolean) instance method that calls into both MediaController and
            // MessageObject and calls something whose name contains getPhotoImage. The call check
            // is what separates it from updateTextureViewPosition, which has the same parameters.
            state.putMethod("ca.checkPlayingMessageOrScroll", state.unique(state.methods(chatActivity, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("boolean", "boolean"))
                    && state.invokesClass(m, mediaController.getName())
                    && state.invokesClass(m, messageObject.getName())
                    && state.invokesNameContains(m, "getPhotoImage")), "ca.checkPlayingMessageOrScroll"));
            // The call to a method whose name contains setDrawSelectionBackground is the only
            // check beyond the single boolean parameter.
            state.putMethod("ca.updateVisibleRowsSelection", state.unique(state.methods(chatActivity, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("boolean"))
                    && state.invokesNameContains(m, "setDrawSelectionBackground")), "ca.updateVisibleRowsSelection"));
            // A no-argument void method that reads at least five fields and calls a (boolean)void
            // method on MediaController. The five-field floor filters out small helpers with the
            // same shape.
            state.putMethod("ca.updateMessagesVisiblePart", state.unique(state.methods(chatActivity, m -> !state.isStatic(m)
                    && m.getParamCount() == 0
                    && "void".equals(m.getReturnTypeName())
                    && state.readFields(m).size() >= 5
                    && state.invokesDescriptorOnClass(m, mediaController.getName(), "(boolean)void")), "ca.updateMessagesVisiblePart"));
            // Only the second parameter is fixed, to MessageObject; the first may be any type. The
            // method must also call PhotoViewer members, as checked through invokesReturn and a
            // boolean descriptor on PhotoViewer.
            state.putMethod("ca.openPhotoViewerForMessage", state.unique(state.methods(chatActivity, m -> !state.isStatic(m)
                    && m.getParamCount() == 2
                    && messageObject.getName().equals(m.getParamTypeNames().get(1))
                    && state.invokesReturn(m, photoViewer.getName(), null)
                    && state.invokesDescriptorOnClass(m, photoViewer.getName(), "boolean")), "ca.openPhotoViewerForMessage"));
        }
        if (localeController != null) {
            // Accepts either parameter order, (int, String) or (String, int). The method must use
            // the literal "_other".
            state.putMethod("lc.formatPluralString", state.unique(state.methods(localeController, m -> state.isStatic(m)
                    && (m.getParamTypeNames().equals(Arrays.asList("int", "java.lang.String"))
                    || m.getParamTypeNames().equals(Arrays.asList("java.lang.String", "int")))
                    && "java.lang.String".equals(m.getReturnTypeName())
                    && state.usingStrings(m).contains("_other")), "lc.formatPluralString"));
            // Shares the (int, String) to String shape with formatPluralString. It is told apart
            // by using no string constants at all and by calling a three-argument (int, String,
            // String) String method on LocaleController.
            state.putMethod("lc.getString2", state.unique(state.methods(localeController, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("int", "java.lang.String"))
                    && "java.lang.String".equals(m.getReturnTypeName())
                    && state.usingStrings(m).isEmpty()
                    && state.invokesDescriptorOnClass(m, localeController.getName(), "(int,java.lang.String,java.lang.String)java.lang.String")), "lc.getString2"));
            // Class.getTypeName gives "java.lang.Object[]", which matches the array form of the
            // parameter names. The "LOC_ERR: " literal narrows the search to one varargs
            // formatter.
            state.putMethod("lc.formatString", state.unique(state.methods(localeController, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("java.lang.String", Object[].class.getTypeName()))
                    && "java.lang.String".equals(m.getReturnTypeName())
                    && state.usingStrings(m).contains("LOC_ERR: ")), "lc.formatString"));
        }
        if (androidUtilities != null) {
            // Among static float-to-int helpers, only one that calls Math.ceil(double) is
            // accepted.
            state.putMethod("au.dp", state.unique(state.methods(androidUtilities, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("float"))
                    && "int".equals(m.getReturnTypeName())
                    && state.invokes(m, Math.class.getName(), "ceil", "(double)double")), "au.dp"));
            // A zero-argument static Typeface getter, found through the font asset path string it
            // uses.
            state.putMethod("au.boldTypeface", state.unique(state.methods(androidUtilities, m -> state.isStatic(m)
                    && m.getParamCount() == 0
                    && Typeface.class.getName().equals(m.getReturnTypeName())
                    && state.usingStrings(m).contains("fonts/rmedium.ttf")), "au.boldTypeface"));
            // Requires an (int, boolean) to String method using the "%d:%02d" pattern, which pads
            // its second number to two digits.
            state.putMethod("au.formatShortDuration2", state.unique(state.methods(androidUtilities, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("int", "boolean"))
                    && "java.lang.String".equals(m.getReturnTypeName())
                    && state.usingStrings(m).contains("%d:%02d")), "au.formatShortDuration2"));
        }
        if (messagesController != null) {
            state.putMethod("mc_c.getInstance", state.unique(state.methods(messagesController, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("int"))
                    && messagesController.getName().equals(m.getReturnTypeName())), "mc_c.getInstance"));
            // An instance long-to-String method that calls a (long, boolean) String overload on
            // MessagesController itself.
            state.putMethod("mc_c.getPeerName", state.unique(state.methods(messagesController, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("long"))
                    && "java.lang.String".equals(m.getReturnTypeName())
                    && state.invokesDescriptorOnClass(m, messagesController.getName(), "(long,boolean)java.lang.String")), "mc_c.getPeerName"));
        }
        if (userConfig != null) {
            state.putMethod("uc.getInstance", state.unique(state.methods(userConfig, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("int"))
                    && userConfig.getName().equals(m.getReturnTypeName())), "uc.getInstance"));
            // A zero-argument instance method returning long that reads the id field of
            // TLRPC$User.
            state.putMethod("uc.getClientUserId", state.unique(state.methods(userConfig, m -> !state.isStatic(m)
                    && m.getParamCount() == 0
                    && "long".equals(m.getReturnTypeName())
                    && state.readsNamedField(m, "org.telegram.tgnet.TLRPC$User", "id")), "uc.getClientUserId"));
        }
        if (imageLoader != null) {
            // Only the (String, byte[]) to Bitmap signature identifies this method.
            state.putMethod("il.getStrippedPhotoBitmap", state.unique(state.methods(imageLoader, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("java.lang.String", "byte[]"))
                    && "android.graphics.Bitmap".equals(m.getReturnTypeName())), "il.getStrippedPhotoBitmap"));
        }
        if (mediaDataController != null) {
            state.putMethod("mdc.getInstance", state.unique(state.methods(mediaDataController, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("int"))
                    && mediaDataController.getName().equals(m.getReturnTypeName())), "mdc.getInstance"));
            // Accepts 11 or 12 parameters. The first nine types are fixed, index 9 is not checked,
            // and index 10 must be String. With 12 parameters, index 11 must be boolean, so a
            // 12-parameter variant ending in int is rejected. The short-circuit order keeps
            // subList and get within range. The "load media did " string completes the match.
            state.putMethod("mdc.loadMedia", state.unique(state.methods(mediaDataController, m -> !state.isStatic(m)
                    && (m.getParamCount() == 11 || m.getParamCount() == 12)
                    && m.getParamTypeNames().subList(0, 9).equals(Arrays.asList("long", "int", "int", "int", "int", "long", "int", "int", "int"))
                    && "java.lang.String".equals(m.getParamTypeNames().get(10))
                    && (m.getParamCount() == 11 || "boolean".equals(m.getParamTypeNames().get(11)))
                    && state.usingStrings(m).contains("load media did ")), "mdc.loadMedia"));
        }
        if (theme != null) {
            // A static (int, int, int) method that calls RippleDrawable.setRadius(int).
            state.putMethod("theme.createSelectorDrawable", state.unique(state.methods(theme, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("int", "int", "int"))
                    && state.invokes(m, RippleDrawable.class.getName(), "setRadius", "(int)void")), "theme.createSelectorDrawable"));
        }
        if (theme != null && resourcesProvider != null) {
            // The returned MethodData is kept because the getColor match below relies on it. A
            // null result skips that lookup.
            MethodData colorRp = state.putMethod("theme.getColorRp", state.unique(state.methods(theme, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("int", resourcesProvider.getName()))
                    && "int".equals(m.getReturnTypeName())
                    && state.invokesDescriptorOnClass(m, theme.getName(), "(int," + resourcesProvider.getName() + ")java.lang.Integer")), "theme.getColorRp"));
            if (colorRp != null) {
                // The argument order is reversed compared with updateTextureViewPosition: here the
                // candidate m must be one that the already found getColorRp calls. It must also
                // call a (boolean[], int, boolean) int method on Theme.
                state.putMethod("theme.getColor", state.unique(state.methods(theme, m -> state.isStatic(m)
                        && m.getParamTypeNames().equals(Collections.singletonList("int"))
                        && "int".equals(m.getReturnTypeName())
                        && state.invokesDescriptorOnClass(m, theme.getName(), "(boolean[],int,boolean)int")
                        && state.invokesMethod(colorRp, m)), "theme.getColor"));
            }
        }
        if (themeColors != null) {
            // No check beyond the static String-to-int signature.
            state.putMethod("tc.getIntKey", state.unique(state.methods(themeColors, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("java.lang.String"))
                    && "int".equals(m.getReturnTypeName())), "tc.getIntKey"));
        }
        if (darkThemeProvider != null) {
            // An instance int-to-int method that calls SparseIntArray.indexOfKey(int).
            state.putMethod("dtp.getColor", state.unique(state.methods(darkThemeProvider, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("int"))
                    && "int".equals(m.getReturnTypeName())
                    && state.invokes(m, "android.util.SparseIntArray", "indexOfKey", "(int)int")), "dtp.getColor"));
        }
        if (notificationCenter != null) {
            // When UserConfig is known, candidates that touch it are excluded. When it is null
            // that filter is dropped and only the signature decides.
            state.putMethod("nc.getInstance", state.unique(state.methods(notificationCenter, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("int"))
                    && notificationCenter.getName().equals(m.getReturnTypeName())
                    && (userConfig == null || !state.invokesClass(m, userConfig.getName()))), "nc.getInstance"));
            // Two parameters, with an int second and a non-int first. The method must construct a
            // RuntimeException(String) and call ArrayList.add(Object) but never
            // ArrayList.remove(Object). Its result is kept because removeObserver is matched
            // against its parameter types.
            MethodData addObserver = state.putMethod("nc.addObserver", state.unique(state.methods(notificationCenter, m -> !state.isStatic(m)
                    && m.getParamCount() == 2
                    && "int".equals(m.getParamTypeNames().get(1))
                    && !"int".equals(m.getParamTypeNames().get(0))
                    && state.invokes(m, RuntimeException.class.getName(), "<init>", "(java.lang.String)void")
                    && state.invokes(m, ArrayList.class.getName(), "add", "(java.lang.Object)boolean")
                    && !state.invokes(m, ArrayList.class.getName(), "remove", "(java.lang.Object)boolean")), "nc.addObserver"));
            if (addObserver != null) {
                // Must have exactly addObserver's parameter types and call the index-based
                // ArrayList.remove(int), a different descriptor from the remove(Object) that
                // addObserver's filter excludes.
                state.putMethod("nc.removeObserver", state.unique(state.methods(notificationCenter, m -> !state.isStatic(m)
                        && m.getParamTypeNames().equals(addObserver.getParamTypeNames())
                        && state.invokes(m, ArrayList.class.getName(), "remove", "(int)java.lang.Object")), "nc.removeObserver"));
            }
            // An (int, Object[]) instance method that calls a (Object[], int, boolean) void method
            // on NotificationCenter.
            state.putMethod("nc.postNotificationName", state.unique(state.methods(notificationCenter, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("int", Object[].class.getTypeName()))
                    && state.invokesDescriptorOnClass(m, notificationCenter.getName(), "(java.lang.Object[],int,boolean)void")), "nc.postNotificationName"));

            if (mediaDataController != null) {
                // Runnables holding a MediaDataController that post the loaded messages notification
                Set<FieldData> set = new HashSet<>();
                // Searches the whole dex, not one class, for classes that implement Runnable and
                // have a field of MediaDataController's type.
                for (ClassData data : state.dex.findClass(FindClass.create().matcher(ClassMatcher.create()
                        .addInterface(Runnable.class.getName())
                        .addFieldForType(mediaDataController.getName())))) {
                    for (MethodData method : data.getMethods()) {
                        // A method qualifies only if it takes no arguments, returns void, reads
                        // users, chats and count of TLRPC$messages_Messages, and calls some (int,
                        // Object[]) void method on NotificationCenter, whatever that method is
                        // named.
                        if (method.getParamCount() != 0
                                || !"void".equals(method.getReturnTypeName())
                                || !state.readsNamedField(method, "org.telegram.tgnet.TLRPC$messages_Messages", "users")
                                || !state.readsNamedField(method, "org.telegram.tgnet.TLRPC$messages_Messages", "chats")
                                || !state.readsNamedField(method, "org.telegram.tgnet.TLRPC$messages_Messages", "count")
                                || !state.invokes(method, notificationCenter.getName(), null, "(int,java.lang.Object[])void")) {
                            continue;
                        }
                        // Static int fields of NotificationCenter read by a qualifying method are
                        // added to one set shared by every matching runnable, and unique then
                        // picks from that set.
                        for (FieldData field : state.readFieldsOf(method, notificationCenter.getName(), "int")) {
                            if (state.isStatic(field)) set.add(field);
                        }
                    }
                }
                state.putField("nc.mediaDidLoad", state.unique(new ArrayList<>(set), "nc.mediaDidLoad"));
            }
            // Each playback id is the static int NotificationCenter field read by the
            // corresponding controller method. These three must be stored before
            // messagePlayingDidStart, which excludes them by name.
            if (mcPauseMessage != null) {
                state.putField("nc.messagePlayingPlayStateChanged", state.unique(state.readFieldsOf(mcPauseMessage, notificationCenter.getName(), "int"), "nc.messagePlayingPlayStateChanged"));
            }
            if (mcSeekToProgress != null) {
                state.putField("nc.messagePlayingDidSeek", state.unique(state.readFieldsOf(mcSeekToProgress, notificationCenter.getName(), "int"), "nc.messagePlayingDidSeek"));
            }
            if (mcSetPlaybackSpeed != null) {
                state.putField("nc.messagePlayingSpeedChanged", state.unique(state.readFieldsOf(mcSetPlaybackSpeed, notificationCenter.getName(), "int"), "nc.messagePlayingSpeedChanged"));
            }
            if (mcPlayMessage != null) {
                // ids read by playMessage, minus those already resolved and those read by the player cleanup
                List<FieldData> startCandidates = new ArrayList<>();
                // Fields are compared by name through fieldNameOf. For example, if playMessage
                // reads ids A, B and C, B is messagePlayingPlayStateChanged and cleanupPlayer also
                // reads C, only A remains as a candidate.
                for (FieldData field : state.readFieldsOf(mcPlayMessage, notificationCenter.getName(), "int")) {
                    if (!field.getName().equals(state.fieldNameOf("nc.messagePlayingPlayStateChanged"))
                            && !field.getName().equals(state.fieldNameOf("nc.messagePlayingDidSeek"))
                            && !field.getName().equals(state.fieldNameOf("nc.messagePlayingSpeedChanged"))
                            && (mcCleanupPlayer == null || !state.readsField(mcCleanupPlayer, field))) {
                        startCandidates.add(field);
                    }
                }
                state.putField("nc.messagePlayingDidStart", state.unique(startCandidates, "nc.messagePlayingDidStart"));
            }
        }
        if (applicationLoader != null) {
            // A static field of type android.content.Context on ApplicationLoader.
            state.putField("al.context", state.unique(state.fields(applicationLoader, f -> state.isStatic(f)
                    && Context.class.getName().equals(f.getTypeName())), "al.context"));
        }
        if (launchActivity != null) {
            // A static field whose type is LaunchActivity itself.
            state.putField("la.instance", state.unique(state.fields(launchActivity, f -> state.isStatic(f)
                    && launchActivity.getName().equals(f.getTypeName())), "la.instance"));
        }
    }


    /*
     * Looks up classes, methods and fields in a dex through a DexKitBridge and records each hit under
     * a caller-chosen string key, either as a class name or as a MethodSpec or FieldSpec that uses
     * Java type names. Everything lives in ResolverState: the put methods resolve and record, and the
     * get, has and fieldNameOf methods read those records back. A key must therefore be recorded
     * before any lookup by it can succeed. The many predicate helpers test a method's invoked calls,
     * constants, strings and field reads or writes, and per-method DexKit metadata is fetched once and
     * memoized. All maps are plain HashMaps with no locking.
     */
    /**
     * One resolution session: the bridge, a logger, the key-to-result records and the query memos
     * all share its lifetime.
     */
    private static final class ResolverState {
        final DexKitBridge dex;
        final HostBridge.Logger logger;
        /**
         * Key to resolved dotted class name; getClass also treats an unmapped key as a class name
         * itself, so passing a real class name as the key works without prior registration.
         */
        final Map<String, String> classes = new HashMap<>();
        /**
         * Specs keep names and Java type names rather than DexKit objects, so getMethodBySpec and
         * getFieldByKey can match them against any ClassData by comparing strings.
         */
        final Map<String, NagramDexProfile.MethodSpec> methods = new HashMap<>();
        final Map<String, NagramDexProfile.FieldSpec> fields = new HashMap<>();
        /** ClassData by resolved class name. */
        final Map<String, ClassData> classDataCache = new HashMap<>();

        /* Memo of the DexKit metadata queries (getUsingStrings / getUsingNumbers / getInvokes /
         * getUsingFields), keyed by MethodData. */
        private final Map<MethodData, Set<String>> strCache = new HashMap<>();
        private final Map<MethodData, List<UsingNumberData>> numCache = new HashMap<>();
        private final Map<MethodData, List<MethodData>> invCache = new HashMap<>();
        private final Map<MethodData, List<UsingFieldData>> fldCache = new HashMap<>();

        ResolverState(DexKitBridge dex, HostBridge.Logger logger) {
            this.dex = dex;
            this.logger = logger;
        }

        /**
         * A cache hit returns without querying DexKit and without adding a mapping for the key. On
         * a miss, dex.getClassData runs and putClass records the result under the key. A miss that
         * returns null records nothing, so the next call queries again.
         */
        ClassData getClass(String key) {
            String className = classes.getOrDefault(key, key);
            ClassData cached = classDataCache.get(className);
            return cached != null ? cached : putClass(key, dex.getClassData(className));
        }

        /**
         * Null is ignored, so a failed lookup never overwrites an earlier mapping for the same
         * key; both maps are updated together so getClass can find the data by name.
         */
        ClassData putClass(String key, ClassData data) {
            if (data != null) {
                classes.put(key, data.getName());
                classDataCache.put(data.getName(), data); // keep cache aligned with classes/get
            }
            return data;
        }

        /**
         * Uses the first zero-argument method with this name; its return type is resolved via
         * getClass and then stored under key. Returns null when no such method exists or the
         * return class cannot be loaded.
         */
        ClassData putReturnClass(String key, ClassData owner, String methodName) {
            for (MethodData method : owner.getMethods()) {
                if (methodName.equals(method.getName()) && method.getParamCount() == 0) {
                    return putClass(key, getClass(method.getReturnTypeName()));
                }
            }
            return null;
        }

        /**
         * Matches the first field by name alone, ignoring its type, then resolves and records its
         * declared type the same way putReturnClass does.
         */
        ClassData putFieldClass(String key, ClassData owner, String fieldName) {
            for (FieldData field : owner.getFields()) {
                if (fieldName.equals(field.getName())) {
                    return putClass(key, getClass(field.getTypeName()));
                }
            }
            return null;
        }

        /**
         * Parameter and return types are converted with toJavaTypeName before storing, so later
         * comparisons in getMethodBySpec must convert the same way. A null method leaves any
         * earlier spec in place, and the argument is returned so a caller can chain on it.
         */
        MethodData putMethod(String key, MethodData method) {
            if (method != null) {
                List<String> paramTypes = new ArrayList<>();
                for (String paramType : method.getParamTypeNames()) {
                    paramTypes.add(NagramDexProfile.toJavaTypeName(paramType));
                }
                methods.put(key, new NagramDexProfile.MethodSpec(
                        method.getDeclaredClassName(),
                        method.getName(),
                        paramTypes,
                        NagramDexProfile.toJavaTypeName(method.getReturnTypeName())));
            }
            return method;
        }

        /**
         * As with putMethod, a null field leaves the earlier spec untouched and the field type is
         * stored as a Java type name.
         */
        FieldData putField(String key, FieldData field) {
            if (field != null) {
                fields.put(key, new NagramDexProfile.FieldSpec(
                        field.getDeclaredClassName(),
                        field.getName(),
                        NagramDexProfile.toJavaTypeName(field.getTypeName())));
            }
            return field;
        }

        /**
         * Returns an empty string instead of null for an unrecorded key, so callers can use the
         * result directly in string comparisons.
         */
        String fieldNameOf(String key) {
            NagramDexProfile.FieldSpec spec = fields.get(key);
            return spec == null ? "" : spec.fieldName;
        }

        MethodData getMethodByKey(ClassData owner, String key) {
            return getMethodBySpec(owner, methods.get(key));
        }

        /**
         * Only methods declared on exactly spec.className match, because the owner's name must
         * equal it. Candidates are filtered by name and arity, then by converted return type, then
         * by each converted parameter in order. The first full match wins, and null comes back if
         * owner or spec is null.
         */
        MethodData getMethodBySpec(ClassData owner, NagramDexProfile.MethodSpec spec) {
            if (owner == null || spec == null || !owner.getName().equals(spec.className)) {
                return null;
            }
            for (MethodData method : owner.getMethods()) {
                if (!method.getName().equals(spec.methodName) || method.getParamCount() != spec.paramTypes.size()) {
                    continue;
                }
                if (!NagramDexProfile.toJavaTypeName(method.getReturnTypeName()).equals(spec.returnType)) {
                    continue;
                }
                boolean sameParams = true;
                for (int i = 0; i < spec.paramTypes.size(); i++) {
                    if (!NagramDexProfile.toJavaTypeName(method.getParamTypeNames().get(i)).equals(spec.paramTypes.get(i))) {
                        sameParams = false;
                        break;
                    }
                }
                if (sameParams) {
                    return method;
                }
            }
            return null;
        }

        /**
         * Unlike getMethodBySpec, this does not compare owner's name with spec.className; any
         * field on owner with the same name and converted type matches.
         */
        FieldData getFieldByKey(ClassData owner, String key) {
            NagramDexProfile.FieldSpec spec = fields.get(key);
            if (owner == null || spec == null) {
                return null;
            }
            for (FieldData field : owner.getFields()) {
                if (field.getName().equals(spec.fieldName)
                        && NagramDexProfile.toJavaTypeName(field.getTypeName()).equals(spec.fieldTypeName)) {
                    return field;
                }
            }
            return null;
        }

        /**
         * Checks only the classes map, so a class reached through a getClass cache hit under
         * another key does not count. All missing keys are logged together, and an empty keys
         * array yields true.
         */
        boolean hasClasses(String... keys) {
            List<String> missing = new ArrayList<>();
            for (String key : keys) {
                if (!classes.containsKey(key)) {
                    missing.add(key);
                }
            }
            if (!missing.isEmpty()) {
                logger.log("Nagram DexKit 缺少必需类：" + String.join(", ", missing), null);
            }
            return missing.isEmpty();
        }
        /** findClass + unique，附日志。 */
        ClassData findUniqueClass(String desc, FindClass query) {
            // Returns the single match only if DexKit finds exactly one class; otherwise unique
            // logs the candidate count.
            return unique(dex.findClass(query), desc);
        }
        <T> T unique(List<T> values, String desc) {
            // A logged count of 0 means no candidate, 2 or more means the query was ambiguous, and
            // -1 means DexKit returned a null list; in all three cases null is returned.
            if (values != null && values.size() == 1) {
                return values.get(0);
            }
            int size = values == null ? -1 : values.size();
            logger.log("Nagram DexKit " + desc + " 候选数=" + size, null);
            return null;
        }

        boolean isPlatformType(String name) {
            // Null and empty names count as platform types, so isAppType rejects them as well.
            return name == null || name.isEmpty() || name.startsWith("java.") || name.startsWith("javax.")
                    || name.startsWith("android.") || name.startsWith("dalvik.") || name.startsWith("kotlin.")
                    || name.startsWith("kotlinx.") || name.equals("void") || name.equals("boolean") || name.equals("byte")
                    || name.equals("char") || name.equals("short") || name.equals("int") || name.equals("float")
                    || name.equals("long") || name.equals("double");
        }
        /**
         * Arrays are rejected in both spellings, descriptor style with a leading "[" and Java
         * style ending in "[]". For example "com.a.B[]" fails here but passes isArrayOfAppType,
         * which strips the two-character suffix and tests "com.a.B".
         */
        boolean isAppType(String name) { return name != null && !name.startsWith("[") && !name.endsWith("[]") && !isPlatformType(name); }
        boolean isArrayOfAppType(String name) { return name != null && name.endsWith("[]") && isAppType(name.substring(0, name.length() - 2)); }
        boolean isStatic(MethodData m) { return Modifier.isStatic(m.getModifiers()); }
        boolean isStatic(FieldData f) { return Modifier.isStatic(f.getModifiers()); }
        /**
         * Compares the raw DexKit return type name without toJavaTypeName, and only zero-argument
         * methods qualify.
         */
        boolean hasMethod(ClassData c, String methodName, String returnType) {
            for (MethodData m : c.getMethods()) {
                if (methodName.equals(m.getName()) && m.getParamCount() == 0 && returnType.equals(m.getReturnTypeName())) return true;
            }
            return false;
        }
        /**
         * Matches methods with exactly one parameter of paramType; methods with two or more
         * parameters never match.
         */
        boolean hasParamType(ClassData c, String paramType, String returnType) {
            for (MethodData m : c.getMethods()) {
                if (m.getParamTypeNames().equals(Collections.singletonList(paramType)) && returnType.equals(m.getReturnTypeName())) return true;
            }
            return false;
        }
        boolean hasFieldOfType(ClassData c, String fieldType) {
            for (FieldData f : c.getFields()) {
                if (fieldType.equals(f.getTypeName())) return true;
            }
            return false;
        }
        interface MethodPred { boolean test(MethodData m); }
        interface FieldPred { boolean test(FieldData f); }

        /**
         * A null class gives an immutable empty list, so callers may iterate it but must not add
         * to it.
         */
        List<MethodData> methods(ClassData c, MethodPred pred) {
            if (c == null) return Collections.emptyList();
            List<MethodData> out = new ArrayList<>();
            for (MethodData m : c.getMethods()) if (pred.test(m)) out.add(m);
            return out;
        }
        List<FieldData> fields(ClassData c, FieldPred pred) {
            if (c == null) return Collections.emptyList();
            List<FieldData> out = new ArrayList<>();
            for (FieldData f : c.getFields()) if (pred.test(f)) out.add(f);
            return out;
        }
        /** DexKit getUsingStrings(). Memoized per MethodData. */
        Set<String> usingStrings(MethodData m) {
            // Copies DexKit's list into a HashSet once per method so the repeated contains checks,
            // such as "playback_speed" in anySpeedSetupMethod, cost no further queries.
            return strCache.computeIfAbsent(m, x -> new HashSet<String>(x.getUsingStrings()));
        }
        /** DexKit getUsingNumbers(). Memoized per MethodData. */
        List<UsingNumberData> usingNumbers(MethodData m) {
            return numCache.computeIfAbsent(m, MethodData::getUsingNumbers);
        }
        boolean hasInt(MethodData m, int value) {
            // Only constants of at most 32 bits are compared, so a 64-bit constant whose low bits
            // happen to equal value is not mistaken for it.
            for (UsingNumberData n : usingNumbers(m)) if (n.getBitWidth() <= 32 && n.intValue() == value) return true;
            return false;
        }
        /** DexKit getInvokes(). Memoized per MethodData. */
        List<MethodData> invokedMethods(MethodData m) {
            return invCache.computeIfAbsent(m, x -> new ArrayList<MethodData>(x.getInvokes()));
        }
        /**
         * Filters invocations by declaring class, parameter count and raw return type name; name
         * and parameter types are not checked.
         */
        List<MethodData> invokedMethods(MethodData m, String owner, int arity, String returnType) {
            List<MethodData> out = new ArrayList<>();
            for (MethodData i : invokedMethods(m)) {
                if (owner.equals(i.getDeclaredClassName()) && i.getParamCount() == arity && returnType.equals(i.getReturnTypeName())) out.add(i);
            }
            return out;
        }
        /** True if {@code m} directly invokes a method with the same owner, name, parameter and
         * return types as {@code target}. */
        boolean invokesMethod(MethodData m, MethodData target) {
            if (m == null || target == null) return false;
            String owner = target.getDeclaredClassName();
            String name = target.getName();
            List<String> params = target.getParamTypeNames();
            String ret = target.getReturnTypeName();
            // Matches on declaring class, name, return type and the full ordered parameter list
            // rather than on object equality with target.
            for (MethodData i : invokedMethods(m)) {
                if (owner.equals(i.getDeclaredClassName())
                        && name.equals(i.getName())
                        && ret.equals(i.getReturnTypeName())
                        && params.equals(i.getParamTypeNames())) return true;
            }
            return false;
        }
        /** 调用 owner 上的方法；name / descriptor 为 null 时不比较。 */
        boolean invokes(MethodData m, String owner, String name, String descriptor) {
            // A null name or descriptor skips that check; descriptor must be in sigOf format, so
            // it is sensitive to overloads.
            for (MethodData i : invokedMethods(m)) {
                if (!owner.equals(i.getDeclaredClassName())) continue;
                if (name != null && !name.equals(i.getName())) continue;
                if (descriptor != null && !sigOf(i).equals(descriptor)) continue;
                return true;
            }
            return false;
        }
        boolean invokesDescriptor(MethodData m, String descriptor) {
            for (MethodData i : invokedMethods(m)) {
                if (sigOf(i).equals(descriptor)) return true;
            }
            return false;
        }
        boolean invokesDescriptorOnClass(MethodData m, String owner, String descriptor) {
            // A descriptor starting with "(" is compared with the whole signature, and anything
            // else with the return type alone. For example "(int)void" matches only that overload,
            // while "void" matches any void method on owner.
            for (MethodData i : invokedMethods(m)) {
                if (owner.equals(i.getDeclaredClassName())
                        && (descriptor.startsWith("(")
                        ? sigOf(i).equals(descriptor)
                        : i.getReturnTypeName().equals(descriptor))) {
                    return true;
                }
            }
            return false;
        }
        /** 签名 = (参数类型用逗号连接)+返回类型（DexKit 规范化类型名，重载敏感）。 */
        private static String sigOf(MethodData m) {
            // Example: a method taking String and int and returning boolean gives
            // "(java.lang.String,int)boolean", and a no-argument void method gives "()void".
            // Nested classes appear with "$", as in the addView descriptor below.
            StringBuilder sb = new StringBuilder("(");
            List<String> ps = m.getParamTypeNames();
            for (int i = 0; i < ps.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(ps.get(i));
            }
            sb.append(')').append(m.getReturnTypeName());
            return sb.toString();
        }
        boolean invokesReturn(MethodData m, String owner, String descriptor) {
            for (MethodData i : invokedMethods(m)) {
                // descriptor is compared with the full signature from sigOf, not with the return
                // type alone; null accepts any method declared on owner.
                if (owner.equals(i.getDeclaredClassName()) && (descriptor == null || descriptor.equals(sigOf(i)))) return true;
            }
            return false;
        }
        boolean invokesParamReturn(MethodData m, String owner, String paramReturn) {
            // Same as invokes with no name check, so paramReturn is a full sigOf signature.
            return invokes(m, owner, null, paramReturn);
        }
        boolean invokesPrefixParam(MethodData m, String owner, String paramPrefix) {
            for (MethodData i : invokedMethods(m)) {
                // Only single-parameter invocations are considered, and the parameter type is
                // matched by string prefix.
                if (owner.equals(i.getDeclaredClassName()) && i.getParamCount() == 1 && i.getParamTypeNames().get(0).startsWith(paramPrefix)) return true;
            }
            return false;
        }
        boolean invokesClass(MethodData m, String owner) {
            for (MethodData i : invokedMethods(m)) if (owner.equals(i.getDeclaredClassName())) return true;
            return false;
        }
        boolean invokesNameContains(MethodData m, String needle) {
            // Substring match on the invoked method's name alone, with any owner.
            for (MethodData i : invokedMethods(m)) if (i.getName().contains(needle)) return true;
            return false;
        }
        /** DexKit getUsingFields(). Memoized per MethodData. */
        List<UsingFieldData> usingFields(MethodData m) {
            // A null method returns an empty list without touching the cache, because HashMap
            // would accept null as a key.
            if (m == null) return Collections.emptyList();
            return fldCache.computeIfAbsent(m, x -> new ArrayList<UsingFieldData>(x.getUsingFields()));
        }
        Set<FieldData> readFields(MethodData m) {
            Set<FieldData> out = new HashSet<>();
            // Collecting into a set merges repeated reads of one field; usages other than Read are
            // ignored, and writeFields mirrors this for Write.
            for (UsingFieldData uf : usingFields(m)) if (uf.getUsingType() == FieldUsingType.Read) out.add(uf.getField());
            return out;
        }
        Set<FieldData> writeFields(MethodData m) {
            Set<FieldData> out = new HashSet<>();
            for (UsingFieldData uf : usingFields(m)) if (uf.getUsingType() == FieldUsingType.Write) out.add(uf.getField());
            return out;
        }
        List<FieldData> readFieldsOf(MethodData m, String owner, String fieldType) {
            List<FieldData> out = new ArrayList<>();
            for (FieldData f : readFields(m)) if (owner.equals(f.getDeclaredClassName()) && fieldType.equals(f.getTypeName())) out.add(f);
            return out;
        }
        /** 若 m 调用 result 上的静态 (int) 方法且返回 result，则返回 m 读取的 source 的实例 int 字段，
         *  排除静态字段。 */
        List<FieldData> accountReads(MethodData m, ClassData source, ClassData result) {
            if (m == null || result == null) return Collections.emptyList();
            // Only the first invocation passing the gate matters, and the result depends only on
            // m, not on which call matched. When the gate passes, source must be non-null because
            // its name is read without a check.
            for (MethodData i : invokedMethods(m)) {
                if (result.getName().equals(i.getDeclaredClassName())
                        && result.getName().equals(i.getReturnTypeName())
                        && i.getParamTypeNames().equals(Collections.singletonList("int"))
                        && isStatic(i)) {
                    List<FieldData> out = readFieldsOf(m, source.getName(), "int");
                    // removeIf needs a mutable list, which readFieldsOf provides by building a
                    // fresh ArrayList.
                    out.removeIf(this::isStatic);
                    return out;
                }
            }
            return Collections.emptyList();
        }
        List<FieldData> writeFieldsOf(MethodData m, String owner, String fieldType) {
            List<FieldData> out = new ArrayList<>();
            for (FieldData f : writeFields(m)) if (owner.equals(f.getDeclaredClassName()) && fieldType.equals(f.getTypeName())) out.add(f);
            return out;
        }
        boolean readsField(MethodData m, FieldData f) { return f != null && readFields(m).contains(f); }
        boolean writesField(MethodData m, FieldData f) { return f != null && writeFields(m).contains(f); }
        boolean readsNamedField(MethodData m, String owner, String fieldName) {
            for (FieldData f : readFields(m)) if (owner.equals(f.getDeclaredClassName()) && fieldName.equals(f.getName())) return true;
            return false;
        }
        boolean readsClass(MethodData m, String owner) {
            for (FieldData f : readFields(m)) if (owner.equals(f.getDeclaredClassName())) return true;
            return false;
        }
        boolean allReadFieldsHaveType(MethodData m, String fieldType) {
            Set<FieldData> rs = readFields(m);
            // A method that reads no fields yields false rather than a vacuous true.
            if (rs.isEmpty()) return false;
            for (FieldData f : rs) if (!fieldType.equals(f.getTypeName())) return false;
            return true;
        }
        /** owner 的某成员同读 {@code f} 且调用 {@code target}。 */
        boolean anyMethodReadsAndInvokes(ClassData owner, FieldData f, MethodData target) {
            // owner must be non-null because its methods are iterated directly; a null f simply
            // makes every readsField check false.
            if (target == null) return false;
            for (MethodData m : owner.getMethods()) {
                if (readsField(m, f) && invokesMethod(m, target)) return true;
            }
            return false;
        }
        /**
         * Like the overload above, but the invocation test is any predicate, such as one built by
         * methodDescriptorMatch.
         */
        boolean anyMethodReadsAndInvokes(ClassData owner, FieldData f, MethodPred invoked) {
            for (MethodData m : owner.getMethods()) {
                if (!readsField(m, f)) continue;
                for (MethodData inv : invokedMethods(m)) {
                    if (invoked.test(inv)) return true;
                }
            }
            return false;
        }
        MethodPred methodDescriptorMatch(String owner, String name) {
            // Matches declaring class and name only, so every overload qualifies.
            return m -> owner.equals(m.getDeclaredClassName()) && name.equals(m.getName());
        }
        /** owner 是否存在参数为 boolean,boolean,float、使用常量 "playback_speed" 且读 {@code f} 的成员。 */
        boolean anySpeedSetupMethod(ClassData owner, FieldData f) {
            for (MethodData m : owner.getMethods()) {
                // All three conditions must hold on the same method; the parameter list must be
                // exactly boolean, boolean, float in that order.
                if (m.getParamTypeNames().equals(Arrays.asList("boolean", "boolean", "float"))
                        && usingStrings(m).contains("playback_speed")
                        && readsField(m, f)) return true;
            }
            return false;
        }
        /** owner 是否存在读 {@code f}、不写 {@code f}、且调用 ViewGroup.addView(View, LayoutParams) 的成员。 */
        boolean anyMethodReadsOnlyAndAddsView(ClassData owner, FieldData f) {
            for (MethodData m : owner.getMethods()) {
                // The descriptor string uses the sigOf format, so only the two-argument addView
                // overload taking a View and LayoutParams counts.
                if (readsField(m, f) && !writesField(m, f) && invokes(m,
                        ViewGroup.class.getName(), "addView",
                        "(android.view.View,android.view.ViewGroup$LayoutParams)void")) return true;
            }
            return false;
        }
        /** owner 是否存在读 {@code f} 且调用 {@code castClass} 上方法的成员。 */
        boolean anyMethodCastsTo(ClassData owner, FieldData f, String castClass) {
            for (MethodData m : owner.getMethods()) {
                // Detection works through invocations: a method that only casts to castClass
                // without calling a method declared on it does not match.
                if (readsField(m, f) && invokesClass(m, castClass)) return true;
            }
            return false;
        }
    }
}
