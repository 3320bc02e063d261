/*
 * Maps stable keys to the class, method and field names actually present in the host app's DEX,
 * and keeps that mapping in a properties file under the app's data directory. The static resolve
 * is the entry point: it fingerprints the APK files, tries the cached mapping, and only on a miss
 * loads the dexkit native library and runs NagramDexResolver, then stores the fresh result. Both
 * paths pass through loadableProfile, which checks every entry against the live class loader
 * through HostBridge. It drops optional bindings that fail and rejects the profile when a core key
 * is missing. The has*Support checks then only test which keys survived.
 */
package com.lanvavo.nagramx.videotimer;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.luckypray.dexkit.DexKitBridge;

final class NagramDexProfile {
    /**
     * Each KEY_ value is a readable class name used as a lookup key; the classes map pairs it with
     * the name present in the host, and classOf falls back to the key itself when no pairing
     * exists.
     */
    static final String KEY_PV="org.telegram.ui.PhotoViewer";
    static final String KEY_PV_PROVIDER="org.telegram.ui.PhotoViewer$EmptyPhotoViewerProvider";
    static final String KEY_PV_DRAWER="org.telegram.ui.PhotoViewer$FrameLayoutDrawer";
    static final String KEY_VP_PV_SUB="org.telegram.ui.PhotoViewer$VideoPlayerSubclass";
    static final String KEY_PPV="org.telegram.ui.PhotoViewer$PhotoProgressView";
    static final String KEY_PV_PROVIDER_INTERFACE="org.telegram.ui.PhotoViewer$PhotoViewerProvider";
    static final String KEY_MS_IMPL="android.support.v4.media.session.MediaSessionCompat$ImplApi21";
    static final String KEY_PMC="android.support.v4.media.session.MediaSessionCompat$Callback$MediaSessionCallbackApi21";
    static final String KEY_MC="org.telegram.messenger.MediaController";
    static final String KEY_MO="org.telegram.messenger.MessageObject";
    static final String KEY_VP="org.telegram.ui.Components.VideoPlayer";
    static final String KEY_VPD="org.telegram.ui.Components.VideoPlayer$VideoPlayerDelegate";
    static final String KEY_MSC="android.support.v4.media.session.MediaSessionCompat";
    static final String KEY_MMC_BLD="android.support.v4.media.MediaMetadataCompat$Builder";
    static final String KEY_AL="org.telegram.messenger.ApplicationLoader";
    static final String KEY_EXO="androidx.media3.exoplayer.ExoPlayerImpl";
    static final String KEY_FL="org.telegram.messenger.FileLoader";
    static final String KEY_AU="org.telegram.messenger.AndroidUtilities";
    static final String KEY_SC="org.telegram.messenger.SharedConfig";
    static final String KEY_LC="org.telegram.messenger.LocaleController";
    static final String KEY_MPS="org.telegram.messenger.MusicPlayerService";
    static final String KEY_SBV="org.telegram.ui.Components.SeekBarView";
    static final String KEY_IL="org.telegram.messenger.ImageLoader";
    static final String KEY_DLGO="org.telegram.messenger.DialogObject";
    static final String KEY_IR="org.telegram.messenger.ImageReceiver";
    static final String KEY_BIV="org.telegram.ui.Components.BackupImageView";
    static final String KEY_THEME="org.telegram.ui.ActionBar.Theme";
    static final String KEY_AB="org.telegram.ui.ActionBar.ActionBar";
    static final String KEY_PRVV="org.telegram.ui.Components.PipRoundVideoView";
    static final String KEY_MS="org.telegram.messenger.MessagesStorage";
    static final String KEY_LA="org.telegram.ui.LaunchActivity";
    static final String KEY_MDC="org.telegram.messenger.MediaDataController";
    static final String KEY_FCV="org.telegram.ui.Components.FragmentContextView";
    static final String KEY_RLIV="org.telegram.ui.Components.RLottieImageView";
    static final String KEY_PPD="org.telegram.ui.Components.PlayPauseDrawable";
    static final String KEY_APA="org.telegram.ui.Components.AudioPlayerAlert";
    static final String KEY_IO="org.telegram.ui.Components.ItemOptions";
    static final String KEY_ABPW="org.telegram.ui.ActionBar.ActionBarPopupWindow";
    static final String KEY_ABMSI="org.telegram.ui.ActionBar.ActionBarMenuSubItem";
    static final String KEY_ATD="org.telegram.ui.Components.AnimatedTextDrawable";
    static final String KEY_SBVD="org.telegram.ui.Components.SeekBarView$SeekBarViewDelegate";
    static final String KEY_BC="org.telegram.messenger.BaseController";
    static final String KEY_NC="org.telegram.messenger.NotificationCenter";
    static final String KEY_CM="org.telegram.tgnet.ConnectionsManager";
    static final String KEY_UC="org.telegram.messenger.UserConfig";
    static final String KEY_APC="org.telegram.ui.Cells.AudioPlayerCell";
    static final String KEY_BS="org.telegram.ui.ActionBar.BottomSheet";
    static final String KEY_NP="org.telegram.ui.Components.NumberPicker";
    static final String KEY_ABMI="org.telegram.ui.ActionBar.ActionBarMenuItem";
    static final String KEY_MC_VPD="org.telegram.messenger.MCVideoPlayerDelegate";
    static final String KEY_MC_CTRL="org.telegram.messenger.MessagesController";
    static final String KEY_TMS="org.telegram.messenger.TelegramMediaSession";
    static final String KEY_SCB="org.telegram.messenger.TelegramMediaSession$SessionCallback";
    static final String KEY_MSCB="org.telegram.messenger.MusicPlayerService$SessionCallback";
    static final String KEY_CA="org.telegram.ui.ChatActivity";
    static final String KEY_SID="org.telegram.ui.Components.SpeedIconDrawable";
    static final String KEY_RP2="org.telegram.ui.Components.RadialProgress2";
    static final String KEY_RP="org.telegram.ui.ActionBar.Theme$ResourcesProvider";
    static final String KEY_TC="org.telegram.ui.ActionBar.ThemeColors";
    static final String KEY_DTP="org.telegram.ui.Stories.DarkThemeResourceProvider";
    static final String KEY_BF="org.telegram.ui.ActionBar.BaseFragment";
    static final String KEY_IMLOC="org.telegram.messenger.ImageLocation";
    static final String KEY_TVS="org.telegram.ui.Components.TextViewSwitcher";
    static final String KEY_FCV_CLICK="org.telegram.ui.Components.FragmentContextView$OnClickHelper";
    static final String KEY_ABM="org.telegram.ui.ActionBar.ActionBarMenu";
    static final String KEY_FCV_SPEED="org.telegram.ui.Components.FragmentContextView$SpeedHelper";
    /**
     * Written under "rules" in the cache file; readCache rejects any file holding a different
     * value, so bumping this string discards every existing cache and forces a fresh DexKit scan.
     */
    static final String RULE_VERSION="11";
    /**
     * Method keys starting with this prefix, or with the next one, are picked up by
     * photoProviderDefaults: this one maps to Boolean.TRUE, the minus-one prefix maps to the
     * Integer -1.
     */
    static final String PROVIDER_TRUE_PREFIX="photoProvider.true.";
    static final String PROVIDER_MINUS_ONE_PREFIX="photoProvider.minusOne.";

    /**
     * The three CORE lists define the minimum profile: missingCoreKeys checks each entry, and
     * readCache and loadableProfile return null when any of them is absent.
     */
    static final List<String> CORE_CLASS_KEYS=Collections.unmodifiableList(Arrays.asList(
            KEY_PV, KEY_MC, KEY_MO, KEY_VP, KEY_VPD, KEY_EXO, KEY_FL, KEY_UC, KEY_MC_CTRL, KEY_DLGO, KEY_AU, KEY_LC, KEY_NC
    ));
    static final List<String> CORE_METHOD_KEYS=Collections.unmodifiableList(Arrays.asList(
            "pv.getInstance", "mc.getInstance", "mc.playMessage", "mc.pauseMessage", "mo.isVideo",
            "mo.isMusic", "mo.getId", "mo.getDialogIdStatic", "mo.getDocument", "mo.getDuration", "vp.isPlaying", "vp.pause"
    ));
    static final List<String> CORE_FIELD_KEYS=Collections.unmodifiableList(Arrays.asList(
            "vp.delegate", "mo.messageOwner", "mo.currentAccount"
    ));

    /**
     * Resolved against appInfo.dataDir in resolve, so each host install has its own cache file.
     */
    private static final String CACHE_PATH="cache/nagramx-video-timer/nagram-dex.properties";
    /**
     * These prefixes let the three maps share one flat Properties; for example the method key
     * "mo.isVideo" is stored as "m.mo.isVideo" and stripped again in fromProperties.
     */
    private static final String CLASS_PREFIX="c.";
    private static final String METHOD_PREFIX="m.";
    private static final String FIELD_PREFIX="f.";

    final Map<String, String> classes;
    final Map<String, MethodSpec> methods;
    final Map<String, FieldSpec> fields;

    /**
     * Each map is copied before being wrapped, so later changes to the caller's maps never reach
     * the profile; loadableProfile relies on this when it builds a filtered profile from temporary
     * maps.
     */
    NagramDexProfile(Map<String, String> classNames, Map<String, MethodSpec> methodSpecs, Map<String, FieldSpec> fieldSpecs) {
        classes=Collections.unmodifiableMap(new HashMap<>(classNames));
        methods=Collections.unmodifiableMap(new HashMap<>(methodSpecs));
        fields=Collections.unmodifiableMap(new HashMap<>(fieldSpecs));
    }

    /**
     * An unmapped key is passed to loadClass as a literal class name, so a class the host keeps
     * under its readable name still loads without a mapping.
     */
    Class<?> classOf(HostBridge bridge, String key) {
        return bridge.loadClass(classes.getOrDefault(key, key));
    }

    /**
     * Returns null for an unknown key; the owners map caches loaded classes, so a caller resolving
     * many members can pass the same map to avoid repeated class loads.
     */
    Method method(HostBridge bridge, Map<String, Class<?>> owners, String key) {
        MethodSpec spec=methods.get(key);
        return spec == null ? null : spec.resolve(bridge, owners);
    }

    Field field(HostBridge bridge, Map<String, Class<?>> owners, String key) {
        FieldSpec spec=fields.get(key);
        return spec == null ? null : spec.resolve(bridge, owners);
    }

    /**
     * Only method keys carrying one of the two provider prefixes are used; every other entry is
     * skipped. Example: "photoProvider.minusOne.x" resolves to some Method m and yields m → -1.
     * Methods that fail to resolve are left out rather than failing the whole map.
     */
    Map<Method, Object> photoProviderDefaults(HostBridge bridge) {
        HashMap<String, Class<?>> owners=new HashMap<>();
        Map<Method, Object> defaults=new HashMap<>();
        for (Map.Entry<String, MethodSpec> entry : methods.entrySet()) {
            String key=entry.getKey();
            Object value;
            if (key.startsWith(PROVIDER_TRUE_PREFIX)) {
                value=Boolean.TRUE;
            } else if (key.startsWith(PROVIDER_MINUS_ONE_PREFIX)) {
                value=-1;
            } else {
                continue;
            }
            Method method=entry.getValue().resolve(bridge, owners);
            if (method != null) defaults.put(method, value);
        }
        return Collections.unmodifiableMap(defaults);
    }

    /**
     * Tests presence only; because loadableProfile already removed entries that could not be
     * resolved, presence here means the member resolved when the profile was loaded.
     */
    boolean hasAudioTimerSupport() {
        return hasKeys(classes, KEY_APA, KEY_IO, KEY_ABMSI, KEY_BS, KEY_NP)
                && hasKeys(methods, "io.addView", "io.dismiss", "abmsi.setTextAndIcon3")
                && hasKeys(fields, "mc.audioPlayer", "apa.optionsButton", "io.scrimView");
    }

    /**
     * Video background handling needs these classes, methods and fields together; a single missing
     * key disables the feature while the core profile can still load.
     */
    boolean hasVideoBackgroundSupport() {
        return hasKeys(classes, KEY_PV, KEY_MC, KEY_VP, KEY_MC_VPD, KEY_MPS, KEY_PRVV)
                && hasKeys(methods, "mc.cleanupPlayer4", "mc.updateVideoState", "mc.canStartMusicPlayerService",
                "pv.closePhoto", "pv.setParentActivity", "exo.getPlaybackState")
                && hasKeys(fields, "pv.videoPlayer", "pv.videoItem", "pv.currentMessage",
                "mc.videoPlayer", "mc.playingMessage", "mc.isPaused", "mc.playerNum", "vp.exoPlayer");
    }

    /**
     * Builds on hasVideoBackgroundSupport, so the listen UI is never reported as supported without
     * video background support.
     */
    boolean hasListenUiSupport() {
        return hasVideoBackgroundSupport()
                && hasKeys(classes, KEY_AB, KEY_SBV, KEY_SBVD, KEY_BIV, KEY_RLIV, KEY_PPD, KEY_MDC)
                && hasKeys(methods, "mdc.loadMedia", "sbv.setProgress", "rliv.setAnimation3");
    }

    boolean hasNotificationSupport() {
        return hasKeys(classes, KEY_MPS, KEY_MSC, KEY_MMC_BLD)
                && hasKeys(methods, "mps.createNotification", "mps.updatePlaybackState")
                && hasKeys(fields, "mps.mediaSession");
    }

    /**
     * Returns true for an empty key list; otherwise false on the first key not contained in the
     * map.
     */
    private static boolean hasKeys(Map<String, ?> source, String... keys) {
        for (String key : keys) if (!source.containsKey(key)) return false;
        return true;
    }

    /**
     * Null-safe, so callers can pass the direct result of readCache, fromProperties or the
     * resolver.
     */
    static boolean hasMinimumCore(NagramDexProfile profile) {
        return profile != null && profile.missingCoreKeys().isEmpty();
    }

    /**
     * Keys come out in class, method, field order, each in its list's order; an empty list means
     * the core is complete.
     */
    List<String> missingCoreKeys() {
        ArrayList<String> missing=new ArrayList<>();
        addMissingKeys(missing, CORE_CLASS_KEYS, classes);
        addMissingKeys(missing, CORE_METHOD_KEYS, methods);
        addMissingKeys(missing, CORE_FIELD_KEYS, fields);
        return missing;
    }

    private static void addMissingKeys(List<String> missing, List<String> required, Map<String, ?> source) {
        for (String key : required) if (!source.containsKey(key)) missing.add(key);
    }

    /**
     * Returns null on missing APK or data paths, on DexKit failure, or when no profile with the
     * full core can be built. The fingerprint is computed once and used both to look up and to
     * write the cache, and one HostBridge on the host class loader validates whichever profile is
     * produced.
     */
    static NagramDexProfile resolve(ApplicationInfo appInfo, ClassLoader classLoader, HostBridge.Logger logger) {
        if (appInfo == null || appInfo.sourceDir == null || appInfo.dataDir == null) {
            logger.log("缺少宿主 APK 或数据目录，无法解析 Nagram 混淆符号", null);
            return null;
        }
        File cacheFile=new File(appInfo.dataDir, CACHE_PATH);
        try {
            String apk=dexFingerprint(collectApkFiles(appInfo));
            HostBridge hostBridge=new HostBridge(classLoader, logger);
            // readCache returns null on any mismatch, and loadableProfile returns null for a null
            // input, so a stale or broken cache simply falls through to the DexKit scan.
            NagramDexProfile cached=loadableProfile(readCache(cacheFile, apk), hostBridge, logger);
            if (cached != null) {
                logger.log("命中 Nagram DexKit DEX CRC 缓存（类=" + cached.classes.size() + ", 方法="
                        + cached.methods.size() + ", 字段=" + cached.fields.size() + "）", null);
                return cached;
            }
            // The native library is loaded only on a cache miss; if loading fails, the
            // UnsatisfiedLinkError is a LinkageError and is caught at the end of this method.
            System.loadLibrary("dexkit");
            DexKitBridge bridge=openDexKitBridge(appInfo, classLoader, logger);
            if (bridge == null) {
                logger.log("DexKitBridge 初始化失败", null);
                return null;
            }
            try {
                NagramDexProfile resolved=NagramDexResolver.resolve(bridge, logger);
                NagramDexProfile loadable=loadableProfile(resolved, hostBridge, logger);
                // A fresh result that lacks a core binding is not written, so the next start scans
                // again instead of reusing a useless cache.
                if (loadable == null) return null;
                try {
                    // The unfiltered resolved profile is stored, not the filtered one, so entries
                    // that failed to bind now stay in the file and are checked again by
                    // loadableProfile on every load.
                    writeCache(cacheFile, apk, resolved);
                } catch (IOException e) {
                    logger.log("保存 Nagram DexKit 缓存失败，继续使用内存结果", e);
                }
                return loadable;
            } finally {
                // Runs on every path after the bridge opened, including when the resolver throws,
                // so the native DexKit handle is always released.
                bridge.close();
            }
        } catch (RuntimeException | LinkageError e) {
            logger.log("解析 Nagram DEX 失败", e);
            return null;
        }
    }

    /**
     * Tries the class loader first and the base APK path second; a bridge that opens but is not
     * valid is closed before the next attempt, and Throwable is caught so a native failure in the
     * first attempt still allows the fallback.
     */
    private static DexKitBridge openDexKitBridge(ApplicationInfo appInfo, ClassLoader classLoader, HostBridge.Logger logger) {
        try {
            DexKitBridge bridge=DexKitBridge.create(classLoader, false);
            if (bridge != null && bridge.isValid()) return bridge;
            if (bridge != null) bridge.close();
        } catch (Throwable e) {
            logger.log("通过 ClassLoader 打开 DexKit 失败，回退至 APK 路径", e);
        }
        try {
            DexKitBridge bridge=DexKitBridge.create(appInfo.sourceDir);
            if (bridge != null && bridge.isValid()) return bridge;
            if (bridge != null) bridge.close();
        } catch (Throwable e) {
            logger.log("通过 APK 路径打开 DexKit 失败", e);
        }
        return null;
    }

    /**
     * The base APK comes first, then each non-empty split path in array order; this order is part
     * of the fingerprint, since the pieces are joined in list order.
     */
    private static List<File> collectApkFiles(ApplicationInfo appInfo) {
        ArrayList<File> files=new ArrayList<>();
        files.add(new File(appInfo.sourceDir));
        if (appInfo.splitSourceDirs != null) {
            for (String split : appInfo.splitSourceDirs) {
                if (split != null && !split.isEmpty()) files.add(new File(split));
            }
        }
        return files;
    }

    // Builds a cache key from APK names, sizes and the CRCs of their top-level classes*.dex entries.
    static String dexFingerprint(List<File> apkFiles) {
        // An empty fingerprint makes readCache refuse any cache, so with no files every start
        // performs a full scan.
        if (apkFiles == null || apkFiles.isEmpty()) return "";
        StringBuilder builder=new StringBuilder();
        for (File apk : apkFiles) {
            // Files that are null or not present are skipped without a marker, so a split that
            // disappears changes the key only through its absence.
            if (apk == null || !apk.isFile()) continue;
            if (builder.length() > 0) builder.append('|');
            // Each APK contributes "name#length" followed by ";entry:size:crc" per DEX entry, with
            // APKs separated by '|'.
            builder.append(apk.getName()).append('#').append(apk.length());
            try {
                List<String> dexEntries=readDexCrcs(apk);
                // Sorting makes the key independent of the order in which the zip stores its
                // entries.
                Collections.sort(dexEntries);
                for (String dexCrc : dexEntries) builder.append(';').append(dexCrc);
            } catch (IOException ignored) {
                // If the zip cannot be read, the modification time stands in for the DEX CRCs, so
                // the key still changes when the file is replaced.
                builder.append('#').append(apk.lastModified());
            }
        }
        return builder.toString();
    }

    private static List<String> readDexCrcs(File apk) throws IOException {
        ArrayList<String> result=new ArrayList<>();
        try (ZipFile zip=new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries=zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry=entries.nextElement();
                if (entry.isDirectory()) continue;
                String name=entry.getName();
                // Only root-level entries such as classes.dex or classes2.dex count; DEX files
                // inside subfolders are ignored.
                if (name.contains("/") || !name.startsWith("classes") || !name.endsWith(".dex")) continue;
                result.add(name + ":" + entry.getSize() + ":" + Long.toHexString(entry.getCrc()));
            }
        }
        return result;
    }

    /**
     * Returns the input unchanged when every entry resolves, a reduced profile when only optional
     * entries fail, and null when the input lacks the core or filtering removes a core key. Class
     * names are bound on the bridge before any lookup, and classes are filtered before members so
     * the owners map is already filled when members resolve.
     */
    static NagramDexProfile loadableProfile(NagramDexProfile resolved, HostBridge bridge, HostBridge.Logger logger) {
        if (!hasMinimumCore(resolved)) return null;
        bridge.bindClasses(resolved.classes);
        Map<String, Class<?>> owners=new HashMap<>();
        Map<String, String> classes=new HashMap<>(resolved.classes);
        Map<String, MethodSpec> methods=new HashMap<>(resolved.methods);
        Map<String, FieldSpec> fields=new HashMap<>(resolved.fields);
        // Filtering works on copies, so resolved keeps its original sizes for the comparison and
        // the skip counts logged below.
        classes.entrySet().removeIf(entry -> loadOwner(bridge, owners, entry.getValue()) == null);
        methods.entrySet().removeIf(entry -> entry.getValue().resolve(bridge, owners) == null);
        fields.entrySet().removeIf(entry -> entry.getValue().resolve(bridge, owners) == null);
        // Entries are only ever removed, so equal sizes for all three maps mean nothing failed and
        // the original object can be returned as is.
        if (classes.size() == resolved.classes.size() && methods.size() == resolved.methods.size()
                && fields.size() == resolved.fields.size()) {
            return resolved;
        }
        NagramDexProfile loadable=new NagramDexProfile(classes, methods, fields);
        List<String> missing=loadable.missingCoreKeys();
        if (!missing.isEmpty()) {
            logger.log("Nagram DexKit 反射缺少必需绑定：" + missing, null);
            return null;
        }
        logger.log("Nagram DexKit 跳过不可用的可选绑定：类=" + (resolved.classes.size() - classes.size())
                + ", 方法=" + (resolved.methods.size() - methods.size())
                + ", 字段=" + (resolved.fields.size() - fields.size()), null);
        return loadable;
    }

    /**
     * Returns null for a missing file, an empty expected fingerprint, unreadable content,
     * malformed escapes (Properties.load throws IllegalArgumentException), a rules or apk
     * mismatch, or a profile missing core keys.
     */
    static NagramDexProfile readCache(File file, String expectedApk) {
        if (file == null || !file.isFile() || expectedApk == null || expectedApk.isEmpty()) return null;
        Properties properties=new Properties();
        try (FileInputStream input=new FileInputStream(file)) {
            properties.load(input);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        if (!RULE_VERSION.equals(properties.getProperty("rules"))
                || !expectedApk.equals(properties.getProperty("apk"))) {
            return null;
        }
        NagramDexProfile profile=fromProperties(properties);
        return hasMinimumCore(profile) ? profile : null;
    }

    /**
     * Writes a temporary file in the target directory and then moves it over the cache, so a
     * reader sees either the old file or the complete new one; the finally block removes the
     * temporary file when the write or move fails and does nothing after a successful move.
     */
    static void writeCache(File file, String apk, NagramDexProfile profile) throws IOException {
        File directory=file.getParentFile();
        // A failure to create the directory is reported as IOException, which resolve logs before
        // returning the in-memory result.
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("无法创建 Nagram 缓存目录");
        }
        Properties properties=profile.toProperties();
        // "rules" and "apk" carry none of the c./m./f. prefixes, so fromProperties ignores them
        // when rebuilding the maps.
        properties.setProperty("rules", RULE_VERSION);
        properties.setProperty("apk", apk);
        File temporary=File.createTempFile("nagram-dex-", ".tmp", directory);
        try {
            try (FileOutputStream output=new FileOutputStream(temporary)) {
                properties.store(output, "Nagram DexKit resolution cache");
            }
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    Properties toProperties() {
        Properties properties=new Properties();
        for (Map.Entry<String, String> entry : classes.entrySet()) {
            properties.setProperty(CLASS_PREFIX + entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, MethodSpec> entry : methods.entrySet()) {
            properties.setProperty(METHOD_PREFIX + entry.getKey(), entry.getValue().encode());
        }
        for (Map.Entry<String, FieldSpec> entry : fields.entrySet()) {
            properties.setProperty(FIELD_PREFIX + entry.getKey(), entry.getValue().encode());
        }
        return properties;
    }

    /**
     * Properties with empty values, unknown prefixes or undecodable specs are skipped, so a
     * damaged line loses only that binding and hasMinimumCore decides whether the rest is usable.
     */
    static NagramDexProfile fromProperties(Properties properties) {
        if (properties == null) return null;
        Map<String, String> classes=new HashMap<>();
        Map<String, MethodSpec> methods=new HashMap<>();
        Map<String, FieldSpec> fields=new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            String value=properties.getProperty(name);
            if (value == null || value.isEmpty()) continue;
            if (name.startsWith(CLASS_PREFIX)) {
                classes.put(name.substring(CLASS_PREFIX.length()), value);
            } else if (name.startsWith(METHOD_PREFIX)) {
                MethodSpec method=MethodSpec.decode(value);
                if (method != null) methods.put(name.substring(METHOD_PREFIX.length()), method);
            } else if (name.startsWith(FIELD_PREFIX)) {
                FieldSpec field=FieldSpec.decode(value);
                if (field != null) fields.put(name.substring(FIELD_PREFIX.length()), field);
            }
        }
        return new NagramDexProfile(classes, methods, fields);
    }

    /**
     * Only successful loads are cached; a class that fails to load is looked up again on each
     * request.
     */
    private static Class<?> loadOwner(HostBridge bridge, Map<String, Class<?>> cache, String className) {
        Class<?> owner=cache.get(className);
        if (owner != null) return owner;
        owner=bridge.loadClass(className);
        if (owner != null) cache.put(className, owner);
        return owner;
    }

    // Turns array names such as "int[][]" or "a.B[]" into JVM descriptors ("[[I", "[La.B;").
    static String toJavaTypeName(String dexKitTypeName) {
        // Names without a trailing "[]" are returned unchanged, including plain primitives, plain
        // class names and null.
        if (dexKitTypeName == null || !dexKitTypeName.endsWith("[]")) return dexKitTypeName;
        int depth=0;
        String component=dexKitTypeName;
        // Example: "int[][]" strips twice, giving depth 2 and component "int", and the switch
        // below yields "[[I"; "a.B[]" gives "[La.B;".
        while (component.endsWith("[]")) {
            depth++;
            component=component.substring(0, component.length() - 2);
        }
        // The extra two characters of capacity cover the 'L' and ';' added for object components.
        StringBuilder descriptor=new StringBuilder(component.length() + depth + 2);
        for (int i=0; i < depth; i++) descriptor.append('[');
        switch (component) {
            case "boolean":
                return descriptor.append('Z').toString();
            case "byte":
                return descriptor.append('B').toString();
            case "char":
                return descriptor.append('C').toString();
            case "short":
                return descriptor.append('S').toString();
            case "int":
                return descriptor.append('I').toString();
            case "long":
                return descriptor.append('J').toString();
            case "float":
                return descriptor.append('F').toString();
            case "double":
                return descriptor.append('D').toString();
            default:
                return descriptor.append('L').append(component).append(';').toString();
        }
    }

    /**
     * Encoded as "class#method|param1,param2|returnType"; the parameter list may be empty, giving
     * "class#method||returnType".
     */
    static final class MethodSpec {
        final String className;
        final String methodName;
        final List<String> paramTypes;
        final String returnType;

        MethodSpec(String className, String methodName, List<String> paramTypes, String returnType) {
            this.className = className;
            this.methodName = methodName;
            this.paramTypes = Collections.unmodifiableList(new ArrayList<>(paramTypes));
            this.returnType = returnType;
        }

        String encode() {
            StringBuilder builder=new StringBuilder(className).append('#').append(methodName).append('|');
            for (int i=0; i < paramTypes.size(); i++) {
                if (i > 0) builder.append(',');
                builder.append(paramTypes.get(i));
            }
            return builder.append('|').append(returnType).toString();
        }

        /**
         * Requires a class name before the first '#', a non-empty method name before the first
         * '|', a later last '|', and a non-empty return type after it. Example:
         * "a.B#run|int,a.C|void" gives params [int, a.C] and return type void.
         */
        static MethodSpec decode(String encoded) {
            if (encoded == null) return null;
            int hash=encoded.indexOf('#');
            int firstBar=encoded.indexOf('|');
            int lastBar=encoded.lastIndexOf('|');
            if (hash <= 0 || firstBar <= hash + 1 || lastBar <= firstBar || lastBar == encoded.length() - 1) {
                return null;
            }
            String params=encoded.substring(firstBar + 1, lastBar);
            // An empty section is mapped to an empty list because "".split(",") would yield one
            // blank parameter.
            List<String> paramTypes=params.isEmpty() ? Collections.<String>emptyList()
                    : Arrays.asList(params.split(","));
            return new MethodSpec(encoded.substring(0, hash), encoded.substring(hash + 1, firstBar),
                    paramTypes, encoded.substring(lastBar + 1));
        }

        /**
         * Loads the owner through the shared owners map and leaves member matching by name,
         * parameter types and return type to HostBridge.
         */
        Method resolve(HostBridge bridge, Map<String, Class<?>> owners) {
            return bridge.findDeclaredMethod(loadOwner(bridge, owners, className), methodName,
                    paramTypes, returnType);
        }
    }

    /**
     * Encoded as "class#field|typeName" and stored under the f. prefix.
     */
    static final class FieldSpec {
        final String className;
        final String fieldName;
        final String fieldTypeName;

        FieldSpec(String className, String fieldName, String fieldTypeName) {
            this.className = className;
            this.fieldName = fieldName;
            this.fieldTypeName = fieldTypeName;
        }

        String encode() {
            return className + "#" + fieldName + "|" + fieldTypeName;
        }

        static FieldSpec decode(String encoded) {
            if (encoded == null) return null;
            int hash=encoded.indexOf('#');
            int bar=encoded.indexOf('|');
            // Requires a class name before the first '#', a non-empty field name up to the first
            // '|', and a non-empty type after it; any later '|' stays part of the type name.
            if (hash <= 0 || bar <= hash + 1 || bar + 1 >= encoded.length()) return null;
            return new FieldSpec(encoded.substring(0, hash), encoded.substring(hash + 1, bar),
                    encoded.substring(bar + 1));
        }

        /**
         * Shares the owners map with method resolution, so a class used by many members is loaded
         * once per map.
         */
        Field resolve(HostBridge bridge, Map<String, Class<?>> owners) {
            return bridge.findField(loadOwner(bridge, owners, className), fieldName, fieldTypeName);
        }
    }
}
