/*
 * Finds client classes, methods and static fields in the loaded dex by their structure rather than
 * their names: static or not, parameter and return types, string constants used, methods called
 * and fields read. Each match goes through state.unique with a short key and is stored in the
 * shared ResolverState under that key, where other code can look it up. Lookups are grouped by
 * owning class, and a group is skipped when its class resolved to null. Order matters: some
 * matchers use results stored earlier. getColorRp comes before getColor, addObserver before
 * removeObserver, and the three playback ids before messagePlayingDidStart.
 */
package com.lanvavo.nagramx.videotimer;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.result.ClassData;
import org.luckypray.dexkit.result.FieldData;
import org.luckypray.dexkit.result.MethodData;

/**
 * Groups static lookups that work only through the ResolverState passed in and the dex it exposes.
 */
final class NagramDexResolver {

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
        ClassData stories = state.getClass("org.telegram.ui.Stories.DarkThemeResourceProvider");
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
            ClassData providerType = resourcesProvider;
            ClassData themeType = theme;
            // The returned MethodData is kept because the getColor match below relies on it. A
            // null result skips that lookup.
            MethodData colorRp = state.putMethod("theme.getColorRp", state.unique(state.methods(theme, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("int", providerType.getName()))
                    && "int".equals(m.getReturnTypeName())
                    && state.invokesDescriptorOnClass(m, themeType.getName(), "(int," + providerType.getName() + ")java.lang.Integer")), "theme.getColorRp"));
            if (colorRp != null) {
                // The argument order is reversed compared with updateTextureViewPosition: here the
                // candidate m must be one that the already found getColorRp calls. It must also
                // call a (boolean[], int, boolean) int method on Theme.
                state.putMethod("theme.getColor", state.unique(state.methods(theme, m -> state.isStatic(m)
                        && m.getParamTypeNames().equals(Collections.singletonList("int"))
                        && "int".equals(m.getReturnTypeName())
                        && state.invokesDescriptorOnClass(m, themeType.getName(), "(boolean[],int,boolean)int")
                        && state.invokesMethod(colorRp, m)), "theme.getColor"));
            }
        }
        if (themeColors != null) {
            // No check beyond the static String-to-int signature.
            state.putMethod("tc.getIntKey", state.unique(state.methods(themeColors, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("java.lang.String"))
                    && "int".equals(m.getReturnTypeName())), "tc.getIntKey"));
        }
        if (stories != null) {
            // An instance int-to-int method that calls SparseIntArray.indexOfKey(int).
            state.putMethod("dtp.getColor", state.unique(state.methods(stories, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("int"))
                    && "int".equals(m.getReturnTypeName())
                    && state.invokes(m, "android.util.SparseIntArray", "indexOfKey", "(int)int")), "dtp.getColor"));
        }
        if (notificationCenter != null) {
            ClassData centerType = notificationCenter;
            // When UserConfig is known, candidates that touch it are excluded. When it is null
            // that filter is dropped and only the signature decides.
            state.putMethod("nc.getInstance", state.unique(state.methods(centerType, m -> state.isStatic(m)
                    && m.getParamTypeNames().equals(Collections.singletonList("int"))
                    && centerType.getName().equals(m.getReturnTypeName())
                    && (userConfig == null || !state.invokesClass(m, userConfig.getName()))), "nc.getInstance"));
            // Two parameters, with an int second and a non-int first. The method must construct a
            // RuntimeException(String) and call ArrayList.add(Object) but never
            // ArrayList.remove(Object). Its result is kept because removeObserver is matched
            // against its parameter types.
            MethodData addObserver = state.putMethod("nc.addObserver", state.unique(state.methods(centerType, m -> !state.isStatic(m)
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
                state.putMethod("nc.removeObserver", state.unique(state.methods(centerType, m -> !state.isStatic(m)
                        && m.getParamTypeNames().equals(addObserver.getParamTypeNames())
                        && state.invokes(m, ArrayList.class.getName(), "remove", "(int)java.lang.Object")), "nc.removeObserver"));
            }
            // An (int, Object[]) instance method that calls a (Object[], int, boolean) void method
            // on NotificationCenter.
            state.putMethod("nc.postNotificationName", state.unique(state.methods(centerType, m -> !state.isStatic(m)
                    && m.getParamTypeNames().equals(Arrays.asList("int", Object[].class.getTypeName()))
                    && state.invokesDescriptorOnClass(m, centerType.getName(), "(java.lang.Object[],int,boolean)void")), "nc.postNotificationName"));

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
                                || !state.invokes(method, centerType.getName(), null, "(int,java.lang.Object[])void")) {
                            continue;
                        }
                        // Static int fields of NotificationCenter read by a qualifying method are
                        // added to one set shared by every matching runnable, and unique then
                        // picks from that set.
                        for (FieldData field : state.readFieldsOf(method, centerType.getName(), "int")) {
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
                state.putField("nc.messagePlayingPlayStateChanged", state.unique(state.readFieldsOf(mcPauseMessage, centerType.getName(), "int"), "nc.messagePlayingPlayStateChanged"));
            }
            if (mcSeekToProgress != null) {
                state.putField("nc.messagePlayingDidSeek", state.unique(state.readFieldsOf(mcSeekToProgress, centerType.getName(), "int"), "nc.messagePlayingDidSeek"));
            }
            if (mcSetPlaybackSpeed != null) {
                state.putField("nc.messagePlayingSpeedChanged", state.unique(state.readFieldsOf(mcSetPlaybackSpeed, centerType.getName(), "int"), "nc.messagePlayingSpeedChanged"));
            }
            if (mcPlayMessage != null) {
                // ids read by playMessage, minus those already resolved and those read by the player cleanup
                List<FieldData> startCandidates = new ArrayList<>();
                // Fields are compared by name through fieldNameOf. For example, if playMessage
                // reads ids A, B and C, B is messagePlayingPlayStateChanged and cleanupPlayer also
                // reads C, only A remains as a candidate.
                for (FieldData field : state.readFieldsOf(mcPlayMessage, centerType.getName(), "int")) {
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
            ClassData launchType = launchActivity;
            // A static field whose type is LaunchActivity itself.
            state.putField("la.instance", state.unique(state.fields(launchType, f -> state.isStatic(f)
                    && launchType.getName().equals(f.getTypeName())), "la.instance"));
        }
    }

}
