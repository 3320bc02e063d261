/*
 * Test helper: lays out the stand-in host's install (an APK file with a classes.dex entry and a
 * data directory), writes the host profile cache for the stand-in host's readable names, and loads
 * the module through the stand-in framework, as the framework does when the host package starts.
 */
package com.lanvavo.nagramx.videotimer;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.StandInFramework;
import io.github.libxposed.api.XposedModule;

import com.android.dx.command.dexer.Main;

import org.telegram.messenger.MediaController;
import org.telegram.messenger.MediaDataController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

final class StandInHost {
    private static final String[][] METHODS = {
            {"pv.getInstance", NagramDexProfile.KEY_PV, "getInstance"},
            {"pv.closePhoto", NagramDexProfile.KEY_PV, "closePhoto"},
            {"pv.isVisible", NagramDexProfile.KEY_PV, "isVisible"},
            {"pv.updatePlayerState", NagramDexProfile.KEY_PV, "updatePlayerState"},
            {"pv.setParentActivity", NagramDexProfile.KEY_PV, "setParentActivity"},
            {"pv.openPhotoList", NagramDexProfile.KEY_PV, "openPhoto"},
            {"mc.updateVideoState", NagramDexProfile.KEY_MC, "updateVideoState"},
            {"mc.canStartMusicPlayerService", NagramDexProfile.KEY_MC, "canStartMusicPlayerService"},
            {"exo.getPlaybackState", NagramDexProfile.KEY_EXO, "getPlaybackState"},
            {"mdc.loadMedia", NagramDexProfile.KEY_MDC, "loadMedia"},
            {"sbv.setProgress", NagramDexProfile.KEY_SBV, "setProgress"},
            {"rliv.setAnimation3", NagramDexProfile.KEY_RLIV, "setAnimation"},
            {"mc.getInstance", NagramDexProfile.KEY_MC, "getInstance"},
            {"mc.playMessage", NagramDexProfile.KEY_MC, "playMessage"},
            {"mc.pauseMessage", NagramDexProfile.KEY_MC, "pauseMessage"},
            {"mc.cleanupPlayer4", NagramDexProfile.KEY_MC, "cleanupPlayer"},
            {"mo.isVideo", NagramDexProfile.KEY_MO, "isVideo"},
            {"mo.isMusic", NagramDexProfile.KEY_MO, "isMusic"},
            {"mo.getId", NagramDexProfile.KEY_MO, "getId"},
            {"mo.getDialogId", NagramDexProfile.KEY_MO, "getDialogId", "0"},
            {"mo.getDialogIdStatic", NagramDexProfile.KEY_MO, "getDialogId", "1"},
            {"mo.getDocument", NagramDexProfile.KEY_MO, "getDocument", "0"},
            {"mo.getDuration", NagramDexProfile.KEY_MO, "getDuration"},
            {"mo.isRoundVideo", NagramDexProfile.KEY_MO, "isRoundVideo"},
            {"mo.isSecretMedia", NagramDexProfile.KEY_MO, "isSecretMedia"},
            {"vp.isPlaying", NagramDexProfile.KEY_VP, "isPlaying"},
            {"vp.pause", NagramDexProfile.KEY_VP, "pause"},
            {"io.addView", NagramDexProfile.KEY_IO, "addView"},
            {"io.dismiss", NagramDexProfile.KEY_IO, "dismiss"},
            {"abmsi.setTextAndIcon3", NagramDexProfile.KEY_ABMSI, "setTextAndIcon"},
            {"mps.createNotification", NagramDexProfile.KEY_MPS, "createNotification"},
            {"mps.updatePlaybackState", NagramDexProfile.KEY_MPS, "updatePlaybackState"},
    };
    private static final String[][] FIELDS = {
            {"vp.delegate", NagramDexProfile.KEY_VP, "delegate"},
            {"mo.messageOwner", NagramDexProfile.KEY_MO, "messageOwner"},
            {"mo.currentAccount", NagramDexProfile.KEY_MO, "currentAccount"},
            {"mc.audioPlayer", NagramDexProfile.KEY_MC, "audioPlayer"},
            {"mc.downloading", NagramDexProfile.KEY_MC, "downloadingCurrentMessage"},
            {"mc.playlist", NagramDexProfile.KEY_MC, "playlist"},
            {"mc.currentPlaylistNum", NagramDexProfile.KEY_MC, "currentPlaylistNum"},
            {"apa.optionsButton", NagramDexProfile.KEY_APA, "optionsButton"},
            {"io.scrimView", NagramDexProfile.KEY_IO, "scrimView"},
            {"pv.currentMessage", NagramDexProfile.KEY_PV, "currentMessageObject"},
            {"pv.videoPlayer", NagramDexProfile.KEY_PV, "videoPlayer"},
            {"pv.videoItem", NagramDexProfile.KEY_PV, "videoItem"},
            {"pv.imagesArr", NagramDexProfile.KEY_PV, "imagesArr"},
            {"mc.videoPlayer", NagramDexProfile.KEY_MC, "videoPlayer"},
            {"mc.playingMessage", NagramDexProfile.KEY_MC, "playingMessageObject"},
            {"mc.isPaused", NagramDexProfile.KEY_MC, "isPaused"},
            {"mc.playerNum", NagramDexProfile.KEY_MC, "playerNum"},
            {"vp.exoPlayer", NagramDexProfile.KEY_VP, "exoPlayer"},
            {"mps.mediaSession", NagramDexProfile.KEY_MPS, "mediaSession"},
    };

    final StandInFramework framework = new StandInFramework();
    final ApplicationInfo info = new ApplicationInfo();

    StandInHost() throws IOException {
        File root = Files.createTempDirectory("stand-in-host").toFile();
        info.packageName = VideoTimerModule.HOST_PACKAGE;
        info.sourceDir = new File(root, "base.apk").getPath();
        info.dataDir = new File(root, "data").getPath();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(info.sourceDir))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex\n035\0".getBytes());
            zip.closeEntry();
        }
    }

    /**
     * Replaces the APK's placeholder dex with one built by dx from the stand-in host's classes, as
     * the host's own build does; the class files are marked as Java 8 ones, the newest dx reads.
     */
    StandInHost withHostDex() throws Exception {
        Path classes = Paths.get(MediaController.class.getResource("MediaController.class").toURI())
                .getParent().getParent().getParent().getParent();
        Path input = Files.createTempDirectory("stand-in-host-classes");
        List<String> hostPackages = Arrays.asList("org/telegram", "android/support", "androidx");
        for (String hostPackage : hostPackages) {
            try (Stream<Path> files = Files.walk(classes.resolve(hostPackage))) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    byte[] bytes = Files.readAllBytes(file);
                    bytes[6] = 0;
                    bytes[7] = 52;
                    Path target = input.resolve(classes.relativize(file).toString());
                    Files.createDirectories(target.getParent());
                    Files.write(target, bytes);
                }
            }
        }
        File dex = new File(info.dataDir + ".dex");
        Main.Arguments arguments = new Main.Arguments();
        arguments.parseFlags(new String[]{"--min-sdk-version=26", "--output=" + dex});
        arguments.fileNames = new String[]{input.toString()};
        if (Main.run(arguments) != 0) throw new IOException("dx failed");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(info.sourceDir))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(Files.readAllBytes(dex.toPath()));
            zip.closeEntry();
        }
        return this;
    }

    File cacheFile() {
        return new File(info.dataDir, "cache/nagramx-video-timer/nagram-dex.properties");
    }

    /** Writes the profile that the resolver would store for the stand-in host. */
    StandInHost withCachedProfile() throws Exception {
        Map<String, String> classes = new HashMap<>();
        for (Field key : NagramDexProfile.class.getDeclaredFields()) {
            if (!key.getName().startsWith("KEY_")) continue;
            String name = (String) key.get(null);
            try {
                Class.forName(name);
                classes.put(name, name);
            } catch (ClassNotFoundException absent) {
                // The stand-in host leaves this class out.
            }
        }
        classes.put(NagramDexProfile.KEY_MC_VPD, "org.telegram.messenger.MediaController$PlayerDelegate");
        Map<String, NagramDexProfile.MethodSpec> methods = new HashMap<>();
        for (String[] row : METHODS) {
            for (Method method : Class.forName(row[1]).getDeclaredMethods()) {
                if (!method.getName().equals(row[2])
                        || (row.length > 3 && method.getParameterCount() != Integer.parseInt(row[3]))) continue;
                List<String> params = new ArrayList<>();
                for (Class<?> type : method.getParameterTypes()) params.add(type.getTypeName());
                methods.put(row[0], new NagramDexProfile.MethodSpec(row[1], row[2], params,
                        method.getReturnType().getTypeName()));
            }
        }
        Map<String, NagramDexProfile.FieldSpec> fields = new HashMap<>();
        for (String[] row : FIELDS) {
            fields.put(row[0], new NagramDexProfile.FieldSpec(row[1], row[2],
                    Class.forName(row[1]).getDeclaredField(row[2]).getType().getTypeName()));
        }
        NagramDexProfile.writeCache(cacheFile(), NagramDexProfile.dexFingerprint(
                Collections.singletonList(new File(info.sourceDir))), new NagramDexProfile(classes, methods, fields));
        return this;
    }

    /**
     * Makes a framework media controller answer its session's tag, as the device's session service
     * does; the test runtime's session binder answers null to every call.
     */
    static void answerSessionTag(android.media.session.MediaController controller, String tag) throws Exception {
        Field binder = controller.getClass().getDeclaredField("mSessionBinder");
        binder.setAccessible(true);
        Object original = binder.get(controller);
        binder.set(controller, Proxy.newProxyInstance(binder.getType().getClassLoader(),
                new Class<?>[]{binder.getType()}, (proxy, method, args) ->
                        method.getName().equals("getTag") ? tag : method.invoke(original, args)));
    }

    /**
     * Loads the module through the stand-in framework, as the host package's start does, after
     * clearing what an earlier test left in the host's singletons.
     */
    VideoTimerModule start() throws Exception {
        StandInFramework.reset();
        MediaController controller = MediaController.getInstance();
        controller.cleanupPlayer(false, false, false, false);
        controller.setPlaybackSpeed(false, 1f);
        controller.playlist = new ArrayList<>();
        MediaDataController.getInstance(0).chats.clear();
        List<XposedModule> modules = framework.loadModules(VideoTimerModule.HOST_PACKAGE, info,
                StandInHost.class.getClassLoader());
        return (VideoTimerModule) modules.get(0);
    }
}
