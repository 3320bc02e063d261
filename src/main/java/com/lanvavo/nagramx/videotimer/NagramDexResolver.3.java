/*
 * Finds members of the host app's video player, photo viewer, photo progress view, media
 * controller and message classes by their shape and behaviour, not by their names, and registers
 * each one under a short string key in the shared ResolverState. Each lookup filters a class's
 * methods or fields by static modifier, parameter and return types, calls made, fields read or
 * written, or string constants used, then passes the list to unique with the key. Members found
 * early, such as the release, duration, seek, pause and play methods, become anchors that narrow
 * later searches, so the order of the statements matters.
 */
package com.lanvavo.nagramx.videotimer;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

/**
 * Holds static resolution steps that all read from and write to the one ResolverState passed in by
 * the caller.
 */
final class NagramDexResolver {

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
        ClassData photoViewerClass = state.getClass("org.telegram.ui.PhotoViewer$VideoPlayerSubclass");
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
        MethodData updateVideoIndicatorForAlphaRaw;
        if (photoProgressViewClass != null) {
            // The two progress view setters are told apart only by their parameter lists: (int,
            // boolean, boolean) for the background state and (int, float, boolean) for the indexed
            // alpha.
            state.putMethod("ppv.setBackgroundState", state.unique(state.methods(photoProgressViewClass,
                    method -> !state.isStatic(method)
                            && method.getParamTypeNames().equals(Arrays.asList("int", "boolean", "boolean"))), "ppv.setBackgroundState"));
            updateVideoIndicatorForAlphaRaw = state.putMethod("ppv.setIndexedAlpha", state.unique(state.methods(photoProgressViewClass,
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
            updateVideoIndicatorForAlphaRaw = null;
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
        // alpha setter, the lookup is skipped and updateIndex stays null.
        MethodData updateIndex = updateVideoIndicatorForAlphaRaw != null ? state.putMethod("pv.updatePlayerState",
                state.unique(state.methods(photoViewer, method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Arrays.asList("int", "boolean"))
                        && state.invokesMethod(method, isPlaying)
                        && state.invokesMethod(method, updateVideoIndicatorForAlphaRaw)), "pv.updatePlayerState")) : null;
        if (updateIndex != null) {
            // The MessageObject field that updatePlayerState reads becomes the current message
            // field. The same method later supplies the caption field.
            state.putField("pv.currentMessage", state.unique(state.readFieldsOf(updateIndex, photoViewer.getName(), messageObject.getName()), "pv.currentMessage"));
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
        resolveViewerPlaybackFields(state, photoViewer, videoPlayer.getName(), releasePlayer, updateIndex, drawProgress);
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
        MethodData onRenderedFirstFrame = state.unique(state.methods(photoViewerClass,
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
        ClassData videoPlayerDelegate2 = state.getClass("org.telegram.messenger.MCVideoPlayerDelegate");
        // When MCVideoPlayerDelegate is missing, this stays null. That skips the playerNum lookup
        // and is passed as null to resolveVideoStateUpdate.
        MethodData mcVideoPlayerDelegateStateChanged = videoPlayerDelegate2 == null ? null : state.unique(state.methods(videoPlayerDelegate2,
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
        MethodData getFileNameStatic = state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Document"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.usingStrings(method).contains("video/x-matroska")), "mo.isVideoDoc");
        MethodData isVideo = state.putMethod("mo.isVideoMessageStatic", state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Message"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, getFileNameStatic)), "mo.isVideoMessageStatic"));
        // The instance video check makes exactly one call, and that call goes to the static
        // message-level check.
        state.putMethod("mo.isVideo", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokedMethods(method).size() == 1
                        && state.invokesMethod(method, isVideo)), "mo.isVideo"));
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
                        && state.invokesMethod(method, isVideo)), "mo.isMusic"));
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
        MethodData isVideoStaticDoc = state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Document"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$DocumentAttribute", "voice")
                        && state.usingStrings(method).isEmpty()), "mo.isRoundDoc");
        MethodData isVideoStatic = state.unique(state.methods(messageObject,
                method -> state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList("org.telegram.tgnet.TLRPC$Message"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, isVideoStaticDoc)), "mo.isRoundSt");
        state.putMethod("mo.isRoundVideo", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokedMethods(method).size() == 1
                        && state.readFields(method).size() == 1
                        && state.invokesMethod(method, isVideoStatic)), "mo.isRoundVideo"));
        // isSecretMedia reads the ttl field of the message and calls the instance video check.
        state.putMethod("mo.isSecretMedia", state.unique(state.methods(messageObject,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "boolean".equals(method.getReturnTypeName())
                        && state.readsNamedField(method, "org.telegram.tgnet.TLRPC$Message", "ttl")
                        && state.invokesMethod(method, isVideo)), "mo.isSecretMedia"));
        if (updateIndex != null) {
            // The caption is the CharSequence field of MessageObject that updatePlayerState reads.
            state.putField("mo.caption", state.unique(state.readFieldsOf(updateIndex, messageObject.getName(), CharSequence.class.getName()), "mo.caption"));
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
        MethodData playMusicMessage = state.putMethod("mc.playMessage", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList(messageObject.getName()))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, isMusic)
                        && state.invokesMethod(method, isVideo)), "mc.playMessage"));
        // The document getter candidates are narrowed with two tests: the getter is called by
        // playMessage, and it is called by the state update method.
        state.putMethod("mo.getDocument", state.unique(documentGetterCandidates(documentGetterCandidates,
                (MethodData method) -> state.invokesMethod(playMusicMessage, method),
                (MethodData method) -> state.invokesMethod(updateStateVideoPlayer, method)), "mo.getDocument"));
        // The pause method takes (MessageObject, boolean) and calls the player's pause. Its
        // MessageObject read gives the playing message field, and its boolean write gives
        // isPaused.
        MethodData stopRecording = state.putMethod("mc.pauseMessage", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Arrays.asList(messageObject.getName(), "boolean"))
                        && "boolean".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, pause)), "mc.pauseMessage"));
        FieldData playingMessage = state.putField("mc.playingMessage", state.unique(state.readFieldsOf(stopRecording,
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
        MethodData cleanupPlayer3 = state.putMethod("mc.clearPlaylist", state.unique(state.methods(mediaController,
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
        MethodData isMessagePaused2 = state.putMethod("mc.sortPlaylist", state.unique(sortRemains, "mc.sortPlaylist"));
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
                        && state.invokesMethod(method, playMusicMessage)
                        && sharedConfig != null
                        && state.readsClass(method, sharedConfig.getName())), "mc.playNextMessage"));
        if (playNextMessage != null) {
            // The same resolved method is registered under a second key, so both names point to
            // one member.
            state.putMethod("mc.playNextMessageWithoutOrder", playNextMessage);
        }
        // seekToProgress takes (MessageObject, float), returns void or boolean, and calls the
        // one-argument seekTo.
        MethodData seekTo3 = state.putMethod("mc.seekToProgress", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Arrays.asList(messageObject.getName(), "float"))
                        && ("void".equals(method.getReturnTypeName()) || "boolean".equals(method.getReturnTypeName()))
                        && state.invokesMethod(method, seekTo)), "mc.seekToProgress"));
        // playPreviousMessage calls both playMessage and seekToProgress.
        state.putMethod("mc.playPreviousMessage", state.unique(state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamCount() == 0
                        && "void".equals(method.getReturnTypeName())
                        && state.invokesMethod(method, playMusicMessage)
                        && state.invokesMethod(method, seekTo3)), "mc.playPreviousMessage"));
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
        List<MethodData> getDuration2 = state.methods(mediaController,
                method -> !state.isStatic(method)
                        && method.getParamTypeNames().equals(Collections.singletonList(messageObject.getName()))
                        && "long".equals(method.getReturnTypeName()));
        state.putMethod("mc.getDuration", state.unique(getDuration2, "mc.getDuration"));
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
        MethodData volumeVideoPlayer = state.putMethod("mc.updateVolume", state.unique(state.methods(mediaController,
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
                        && playMusicMessage != null
                        && state.invokesMethod(playMusicMessage, method)
                        && state.readsClass(method, messageObject.getName())), "mc.canStartMusicPlayerService"));
        if (launchActivity != null) {
            ClassData launchActivityResolved = launchActivity;
            state.putField("mc.baseActivity", state.unique(state.fields(mediaController,
                    field -> launchActivityResolved.getName().equals(field.getTypeName())), "mc.baseActivity"));
        }
        if (pipRoundVideoView != null) {
            ClassData pipRoundVideoViewResolved = pipRoundVideoView;
            state.putField("mc.pipRoundVideoView", state.unique(state.fields(mediaController,
                    field -> pipRoundVideoViewResolved.getName().equals(field.getTypeName())), "mc.pipRoundVideoView"));
        }
        // The texture view and its container are matched by exact field type, TextureView and
        // FrameLayout.
        state.putField("mc.currentTextureView", state.unique(state.fields(mediaController,
                field -> TextureView.class.getName().equals(field.getTypeName())), "mc.currentTextureView"));
        state.putField("mc.currentTextureViewContainer", state.unique(state.fields(mediaController,
                field -> FrameLayout.class.getName().equals(field.getTypeName())), "mc.currentTextureViewContainer"));
        if (cleanupPlayer3 != null) {
            state.putField("mc.playlistMap", state.unique(state.readFieldsOf(cleanupPlayer3, mediaController.getName(),
                    HashMap.class.getName()), "mc.playlistMap"));
        }
        if (isMessagePaused2 != null) {
            FieldData playlist = state.putField("mc.playlist", state.unique(state.readFieldsOf(isMessagePaused2,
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
        FieldData isPaused = state.putField("mc.isPaused", state.unique(state.writeFieldsOf(stopRecording,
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
        if (volumeVideoPlayer != null && videoPlayerField != null) {
            List<FieldData> audioPlayerCandidates = new ArrayList<>();
            for (FieldData field : state.readFieldsOf(volumeVideoPlayer, mediaController.getName(), videoPlayer.getName())) {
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
        List<FieldData> currentAccountCandidates1 = state.accountReads(stopRecording, messageObject, notificationCenter);
        List<FieldData> currentAccountCandidates2 = state.accountReads(seekTo3, messageObject, notificationCenter);
        ClassData fileLoader = state.getClass("org.telegram.messenger.FileLoader");
        List<FieldData> currentAccountCandidates3 = state.accountReads(updateStateVideoPlayer, messageObject, fileLoader);
        state.putField("mo.currentAccount", selectAccountField(currentAccountCandidates1, currentAccountCandidates2, currentAccountCandidates3));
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

}
