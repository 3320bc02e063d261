/*
 * Test helper: lays out the stand-in host's install (an APK file with a classes.dex entry, built
 * from the stand-in host's classes, and a data directory) and loads the module through the
 * stand-in framework, as the framework does when the host package starts.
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
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

final class StandInHost {
    /** The dex that dx builds from the stand-in host's classes, built once a run. */
    private static byte[] hostDex;
    /** The install that the tests share: its first start resolves and stores the profile. */
    private static StandInHost shared;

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
     * The host installed once for the run, with no profile cache at first: the first start
     * resolves the profile as a fresh install does, and later starts use the stored one.
     */
    static StandInHost shared() throws Exception {
        if (shared == null) shared = new StandInHost().withHostDex();
        return shared;
    }

    /**
     * Replaces the APK's placeholder dex with one built by dx from the stand-in host's classes, as
     * the host's own build does; the class files are marked as Java 8 ones, the newest dx reads.
     */
    StandInHost withHostDex() throws Exception {
        if (hostDex == null) hostDex = buildHostDex();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(info.sourceDir))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(hostDex);
            zip.closeEntry();
        }
        return this;
    }

    private static byte[] buildHostDex() throws Exception {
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
        File dex = new File(input + ".dex");
        Main.Arguments arguments = new Main.Arguments();
        arguments.parseFlags(new String[]{"--min-sdk-version=26", "--output=" + dex});
        arguments.fileNames = new String[]{input.toString()};
        if (Main.run(arguments) != 0) throw new IOException("dx failed");
        return Files.readAllBytes(dex.toPath());
    }

    File cacheFile() {
        return new File(info.dataDir, "cache/nagramx-video-timer/nagram-dex.properties");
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
        controller.musicPlayerService = null;
        MediaDataController.getInstance(0).chats.clear();
        List<XposedModule> modules = framework.loadModules(VideoTimerModule.HOST_PACKAGE, info,
                StandInHost.class.getClassLoader());
        return (VideoTimerModule) modules.get(0);
    }
}
