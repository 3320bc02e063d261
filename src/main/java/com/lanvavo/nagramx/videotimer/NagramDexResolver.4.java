/*
 * Finds classes, fields and methods in a dex image by their shape: parameter and return types,
 * fields read or written, methods invoked, string constants and opcodes. Each match is stored
 * under a string key in the shared ResolverState through putField, putMethod or putClass. Every
 * helper narrows a candidate list and passes it to state.unique, with the key as its label, so
 * that a key is stored only for a single match. Some helpers read keys stored earlier, such as
 * "vp.setPlaybackSpeed" or "mc.playMessage", so those keys have to be resolved before these
 * helpers run.
 */
package com.lanvavo.nagramx.videotimer;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

/**
 * Holds only static helpers and no state of its own. Every result goes into the ResolverState
 * passed in.
 */
final class NagramDexResolver {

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
        MethodData preparePlayerMethod,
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
        // preparePlayerMethod writes. putField's result is used directly as the found field.
        FieldData videoPlayerField =
            state.putField(
                "pv.videoPlayer",
                state.unique(
                    state.writeFieldsOf(preparePlayerMethod, photoViewerName, videoPlayerType),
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
        // calls preparePlayerMethod. It must also either keep the name "preparePlayer" or call the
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
                        if (!state.invokesMethod(method, preparePlayerMethod)) {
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

        // The booleans written both by the factory and by preparePlayerMethod. These are later
        // split into isPlaying and playerInjected.
        List<FieldData> playerFactoryBooleanWrites =
            state.writeFieldsOf(playerFactoryMethod, photoViewerName, "boolean");
        playerFactoryBooleanWrites.retainAll(state.writeFieldsOf(preparePlayerMethod, photoViewerName, "boolean"));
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
        ClassData playbackParametersClass,
        MethodData updateSpeedListener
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

        if (updateSpeedListener == null || setPlaybackSpeedMethod == null) {
            return;
        }

        List<MethodData> getPlaybackParametersCandidates = new ArrayList<>();
        // Each method that the speed listener calls is kept only if all of these hold. It is
        // declared in the playback-parameters class and takes no arguments. setPlaybackSpeed
        // passes the invokesParamReturn check for that class with the descriptor "(T)void", where
        // T is the method's return type. The listener reads exactly one float field of type T.
        for (MethodData updateSpeedInvoked : state.invokedMethods(updateSpeedListener)) {
            String parameterTypeName = updateSpeedInvoked.getReturnTypeName();
            if (!playbackParametersClass.getName().equals(updateSpeedInvoked.getDeclaredClassName())
                || updateSpeedInvoked.getParamCount() != 0
                || !state.invokesParamReturn(
                setPlaybackSpeedMethod,
                playbackParametersClass.getName(),
                "(" + parameterTypeName + ")void"
            )
                || state.readFieldsOf(updateSpeedListener, parameterTypeName, "float").size() != 1) {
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
                state.readFieldsOf(updateSpeedListener, getPlaybackParameters.getReturnTypeName(), "float");
            // get(0) cannot fail here. The getter passed the filter above, which required exactly
            // one float field read from its return type.
            state.putField("vp.speed", playbackSpeedFields.get(0));
        }
    }

    /**
     * Finds the video-state update method of PhotoViewer, stores it as mc.updateVideoState, and
     * returns what putMethod returns.
     */
    private static MethodData resolveVideoStateUpdate(
        ResolverState state,
        ClassData photoViewerClass,
        ClassData exoPlayerInterface,
        MethodData onPlayerStateChanged
    ) {
        // Instance form: the player interface, an int array, two booleans and an int, in this
        // exact order.
        List<String> instanceParams = Arrays.asList(
            exoPlayerInterface.getName(),
            "int[]",
            "boolean",
            "boolean",
            "int"
        );
        // A static variant takes the receiver as its first parameter.
        List<String> staticParams = new ArrayList<>();
        staticParams.add(photoViewerClass.getName());
        staticParams.addAll(instanceParams);
        List<MethodData> updateVideoStateCandidates =
            state.methods(
                photoViewerClass,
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
            MethodData playPreviousMessage = playPreviousMessageMethod;
            List<MethodData> tmsSessionCallbackPreviousCandidates =
                state.methods(
                    tmsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, playPreviousMessage)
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
            MethodData playPreviousMessage = playPreviousMessageMethod;
            List<MethodData> mscbPreviousCandidates =
                state.methods(
                    mpsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, playPreviousMessage)
                );
            state.putMethod(
                "mscb.onSkipToPrevious",
                state.unique(mscbPreviousCandidates, "mscb.onSkipToPrevious")
            );
            MethodData playMessage = playMessageMethod;
            List<MethodData> mscbPlayCandidates =
                state.methods(
                    mpsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, playMessage)
                );
            state.putMethod("mscb.onPlay", state.unique(mscbPlayCandidates, "mscb.onPlay"));
            MethodData pauseMessage = pauseMessageMethod;
            List<MethodData> mscbPauseCandidates =
                state.methods(
                    mpsSessionCallbackClass,
                    method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && state.invokesMethod(method, pauseMessage)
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
     * Registers the provider interface and records which of its methods PhotoViewer implements
     * with a constant true or -1 result. Those methods are stored under numbered keys. When any
     * method cannot be classified, nothing at all is stored.
     */
    private static void resolvePhotoProviderDefaults(
        ResolverState state,
        ClassData photoViewerClass,
        ClassData photoProviderInterface
    ) {
        // Stops unless the candidate is an interface distinct from PhotoViewer itself.
        if (photoProviderInterface == null
            || !Modifier.isInterface(photoProviderInterface.getModifiers())
            || photoViewerClass.equals(photoProviderInterface)) {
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
                    photoViewerClass,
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

}
