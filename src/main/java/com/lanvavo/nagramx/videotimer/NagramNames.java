/*
 * Turns a profile of renamed host members into lookup tables keyed by HostBridge alias keys, so
 * hooks can find fields and methods by their familiar names. build walks every profiled field and
 * method key, such as "mo.getMusicTitle1": the part before the dot selects a host class through
 * CLASS_KEYS, and the part after it, rewritten through LOGICAL_NAMES when listed, becomes the
 * member name. resolveMethods later turns the method specs into reflective Method objects.
 */
package com.lanvavo.nagramx.videotimer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NagramNames {
    /**
     * Maps the short prefixes used in profile keys to the unrenamed class names, which serve as
     * keys into the profile's class table. A key whose prefix is missing here is dropped.
     */
    private static final Map<String, String> CLASS_KEYS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("pv", "org.telegram.ui.PhotoViewer");
        put("mc", "org.telegram.messenger.MediaController");
        put("vp", "org.telegram.ui.Components.VideoPlayer");
        put("mo", "org.telegram.messenger.MessageObject");
        put("mps", "org.telegram.messenger.MusicPlayerService");
        put("fcv", "org.telegram.ui.Components.FragmentContextView");
        put("fcvClick", "org.telegram.ui.Components.FragmentContextView$OnClickHelper");
        put("fcvSpeed", "org.telegram.ui.Components.FragmentContextView$SpeedHelper");
        put("apa", "org.telegram.ui.Components.AudioPlayerAlert");
        put("apc", "org.telegram.ui.Cells.AudioPlayerCell");
        put("nc", "org.telegram.messenger.NotificationCenter");
        put("bs", "org.telegram.ui.ActionBar.BottomSheet");
        put("np", "org.telegram.ui.Components.NumberPicker");
        put("io", "org.telegram.ui.Components.ItemOptions");
        put("ab", "org.telegram.ui.ActionBar.ActionBar");
        put("abm", "org.telegram.ui.ActionBar.ActionBarMenu");
        put("abmi", "org.telegram.ui.ActionBar.ActionBarMenuItem");
        put("abmsi", "org.telegram.ui.ActionBar.ActionBarMenuSubItem");
        put("rliv", "org.telegram.ui.Components.RLottieImageView");
        put("sbv", "org.telegram.ui.Components.SeekBarView");
        put("sbvd", "org.telegram.ui.Components.SeekBarView$SeekBarViewDelegate");
        put("biv", "org.telegram.ui.Components.BackupImageView");
        put("sid", "org.telegram.ui.Components.SpeedIconDrawable");
        put("atd", "org.telegram.ui.Components.AnimatedTextDrawable");
        put("ppd", "org.telegram.ui.Components.PlayPauseDrawable");
        put("ppv", "org.telegram.ui.PhotoViewer$PhotoProgressView");
        put("prvv", "org.telegram.ui.Components.PipRoundVideoView");
        put("fl", "org.telegram.messenger.FileLoader");
        put("mdc", "org.telegram.messenger.MediaDataController");
        put("mc_c", "org.telegram.messenger.MessagesController");
        put("uc", "org.telegram.messenger.UserConfig");
        put("il", "org.telegram.messenger.ImageLoader");
        put("imloc", "org.telegram.messenger.ImageLocation");
        put("theme", "org.telegram.ui.ActionBar.Theme");
        put("tc", "org.telegram.ui.ActionBar.ThemeColors");
        put("dtp", "org.telegram.ui.Stories.DarkThemeResourceProvider");
        put("lc", "org.telegram.messenger.LocaleController");
        put("au", "org.telegram.messenger.AndroidUtilities");
        put("al", "org.telegram.messenger.ApplicationLoader");
        put("la", "org.telegram.ui.LaunchActivity");
        put("tms", "org.telegram.messenger.TelegramMediaSession");
        put("scb", "org.telegram.messenger.TelegramMediaSession$SessionCallback");
        put("mscb", "org.telegram.messenger.MusicPlayerService$SessionCallback");
        put("pmc", "android.support.v4.media.session.MediaSessionCompat$Callback$MediaSessionCallbackApi21");
        put("msc", "android.support.v4.media.session.MediaSessionCompat");
        put("mmcBuilder", "android.support.v4.media.MediaMetadataCompat$Builder");
        put("msImpl", "android.support.v4.media.session.MediaSessionCompat$ImplApi21");
        put("tvs", "org.telegram.ui.Components.TextViewSwitcher");
        put("sc", "org.telegram.messenger.SharedConfig");
        put("exo", "androidx.media3.exoplayer.ExoPlayerImpl");
        put("ca", "org.telegram.ui.ChatActivity");
        put("ir", "org.telegram.messenger.ImageReceiver");
        put("rp2", "org.telegram.ui.Components.RadialProgress2");
    }});

    /**
     * Maps a full profile key to the member name hooks ask for. Suffixes such as the 1 in
     * "getMusicTitle1" or the 4 and 5 in the loadFile keys let several overloads share one name.
     * Unlisted keys keep their own suffix.
     */
    private static final Map<String, String> LOGICAL_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("pv.currentMessage", "currentMessageObject");
        put("mc.playingMessage", "playingMessageObject");
        put("mc.goingToShowMessage", "goingToShowMessageObject");
        put("mc.downloading", "downloadingCurrentMessage");
        put("mc.currentAspectRatioReady", "currentAspectRatioFrameLayoutReady");
        put("fcv.subtitleView", "subtitleTextView");
        put("fcv.titleView", "titleTextView");
        put("fcv.lastMessage", "lastMessageObject");
        put("al.context", "applicationContext");
        put("tms.mediaSession", "session");
        put("mo.isVideoMessageStatic", "isVideoMessage");
        put("mo.getDialogIdStatic", "getDialogIdFromOwner");
        put("mo.getMusicTitle1", "getMusicTitle");
        put("mo.getMusicAuthor1", "getMusicAuthor");
        put("abmsi.setEnabledByColor4", "setEnabledByColor");
        put("abmsi.setTextAndIcon3", "setTextAndIcon");
        put("rliv.setAnimation3", "setAnimation");
        put("fl.loadFile4", "loadFile");
        put("fl.loadFile5", "loadFile");
        put("biv.setImageFull", "setImage");
        put("pv.openPhotoList", "openPhoto");
        put("mc.cleanupPlayer4", "cleanupPlayer");
        put("bs.fixNavigationBar0", "fixNavigationBar");
        put("bs.fixNavigationBar1", "fixNavigationBar");
        put("apa.updateProgress2", "updateProgress");
        put("lc.getString2", "getString");
        put("lc.formatPluralString", "getPluralString");
        put("au.formatShortDuration2", "formatShortDuration");
        put("theme.getColorRp", "getColor");
    }});

    /**
     * Alias key to profiled field names. Fields never get arity keys, because they are registered
     * with -1 parameters.
     */
    final Map<String, List<String>> fields;
    /**
     * Alias key to method specs, still unresolved; resolveMethods turns them into Method objects
     * on demand.
     */
    private final Map<String, List<NagramDexProfile.MethodSpec>> methods;

    private NagramNames(Map<String, List<String>> fields, Map<String, List<NagramDexProfile.MethodSpec>> methods) {
        this.fields = fields;
        this.methods = methods;
    }

    static NagramNames build(NagramDexProfile profile) {
        // With no profile every lookup comes back empty instead of failing.
        if (profile == null) return new NagramNames(Collections.emptyMap(), Collections.emptyMap());
        Map<String, Set<String>> fields = new HashMap<>();
        Map<String, Set<NagramDexProfile.MethodSpec>> methods = new HashMap<>();
        for (Map.Entry<String, NagramDexProfile.FieldSpec> entry : profile.fields.entrySet()) {
            NagramDexProfile.FieldSpec field = entry.getValue();
            putMember(profile, fields, entry.getKey(), 'F', -1, field.className, field.fieldName);
        }
        for (Map.Entry<String, NagramDexProfile.MethodSpec> entry : profile.methods.entrySet()) {
            NagramDexProfile.MethodSpec method = entry.getValue();
            // The spec's parameter count is passed along so an arity-qualified alias is also made,
            // which tells overloads that share a name apart.
            putMember(profile, methods, entry.getKey(), 'M', method.paramTypes.size(), method.className, method);
        }
        return new NagramNames(freeze(fields), freeze(methods));
    }

    Map<String, List<Method>> resolveMethods(HostBridge bridge) {
        Map<String, Class<?>> cache = new HashMap<>();
        Map<NagramDexProfile.MethodSpec, Method> resolved = new HashMap<>();
        Map<String, Set<Method>> aliases = new HashMap<>();
        for (Map.Entry<String, List<NagramDexProfile.MethodSpec>> entry : methods.entrySet()) {
            for (NagramDexProfile.MethodSpec spec : entry.getValue()) {
                // containsKey rather than a null check, so a spec that failed to resolve is
                // remembered and not tried again when it appears under another alias key. One
                // class cache is handed to every resolve call in this pass.
                if (!resolved.containsKey(spec)) resolved.put(spec, spec.resolve(bridge, cache));
                Method method = resolved.get(spec);
                // Specs that don't resolve are left out, so an alias key whose specs all fail has
                // no entry at all.
                if (method != null) addAlias(aliases, entry.getKey(), method);
            }
        }
        return freeze(aliases);
    }

    /**
     * Each LinkedHashSet keeps first-insertion order with duplicates removed, and the copy into an
     * unmodifiable list keeps that order, so callers get the earliest registered member first.
     */
    private static <T> Map<String, List<T>> freeze(Map<String, Set<T>> input) {
        Map<String, List<T>> out = new HashMap<>(input.size());
        for (Map.Entry<String, Set<T>> entry : input.entrySet()) {
            out.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        return Collections.unmodifiableMap(out);
    }

    private static <T> void putMember(NagramDexProfile profile, Map<String, Set<T>> aliases, String key,
                                      char kind, int parameters, String className, T member) {
        // Keys with no dot, a leading dot or a trailing dot, such as "pv.", have no usable class
        // prefix or member name and are skipped.
        int dot = key.indexOf('.');
        if (dot <= 0 || dot + 1 >= key.length()) return;
        String classKey = CLASS_KEYS.get(key.substring(0, dot));
        if (classKey == null) return;
        String profiledClass = profile.classes.get(classKey);
        // A member is registered under the profiled class name, under the spec's own class name,
        // or both. With neither there is nothing to key it by.
        if (profiledClass == null && className == null) return;
        String sourceName = key.substring(dot + 1);
        // For "mo.getMusicTitle1", sourceName is "getMusicTitle1" and logicalName is
        // "getMusicTitle". For a key not in LOGICAL_NAMES the two are equal.
        String logicalName = LOGICAL_NAMES.getOrDefault(key, sourceName);
        if (profiledClass != null) registerAliasKeys(aliases, profiledClass, kind, parameters, logicalName, sourceName, member);
        // The spec's own class is registered only when it differs from the profiled class, so the
        // same keys aren't added twice.
        if (className != null && !className.equals(profiledClass)) {
            registerAliasKeys(aliases, className, kind, parameters, logicalName, sourceName, member);
        }
    }

    private static <T> void registerAliasKeys(Map<String, Set<T>> aliases, String className, char kind, int parameters,
                                              String logicalName, String sourceName, T member) {
        addAlias(aliases, HostBridge.aliasKey(className, kind, logicalName), member);
        // For a one-parameter method this adds a key that also carries the count 1. Fields, passed
        // with -1, skip it.
        if (kind == 'M' && parameters >= 0) {
            addAlias(aliases, HostBridge.methodArityAliasKey(className, parameters, logicalName), member);
        }
        // The raw suffixed name is kept as a second alias only when it differs, so both
        // "getMusicTitle" and "getMusicTitle1" lead to the same member.
        if (!sourceName.equals(logicalName)) {
            addAlias(aliases, HostBridge.aliasKey(className, kind, sourceName), member);
            if (kind == 'M' && parameters >= 0) {
                addAlias(aliases, HostBridge.methodArityAliasKey(className, parameters, sourceName), member);
            }
        }
    }

    private static <T> void addAlias(Map<String, Set<T>> aliases, String key, T member) {
        Set<T> members = aliases.get(key);
        if (members == null) {
            members = new LinkedHashSet<>();
            aliases.put(key, members);
        }
        members.add(member);
    }
}
