/*
 * The module's entry, named in META-INF/xposed/java_init.list. When the host package loads it
 * resolves (or reads the cached) host profile, builds the bridge, theme and strings, and creates
 * and installs the audio sleep timer and the listen-to-video agents with their hooks, skipping
 * each feature whose members the profile lacks.
 */
package com.lanvavo.nagramx.videotimer;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.lanvavo.nagramx.videotimer.core.Xp;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

public final class VideoTimerModule extends XposedModule {
    static final String HOST_PACKAGE = "xyz.nextalone.nagram";
    /** ExoPlayer's STATE_ENDED. */
    private static final int STATE_ENDED = 4;

    private final HostBridge.Logger logger = this::log;
    HostProfile host;
    AudioSleepTimerHooks audio;
    ListenVideoAgent listen;

    public VideoTimerModule(XposedInterface base) {
        super(base);
        Xp.init(base);
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
        if (!param.isFirstPackage() || !HOST_PACKAGE.equals(param.getPackageName())) return;
        install(param.getApplicationInfo(), param.getClassLoader());
    }

    /** Returns whether the profile resolved; each feature installs when the profile supports it. */
    boolean install(ApplicationInfo info, ClassLoader classLoader) {
        NagramDexProfile profile = NagramDexProfile.resolve(info, classLoader, logger);
        if (profile == null) {
            log("Host profile unavailable; module inactive", null);
            return false;
        }
        HostBridge bridge = new HostBridge(classLoader, logger);
        host = new HostProfile(bridge, profile);
        HostTheme theme = new HostTheme(bridge);
        HostStrings strings = new HostStrings(bridge);
        MediaControllerAgent media = new MediaControllerAgent(host);
        if (profile.hasAudioTimerSupport()) {
            audio = new AudioSleepTimerHooks(host, media, theme, strings, logger);
            if (!audio.install()) audio = null;
        }
        if (profile.hasVideoBackgroundSupport()) {
            installListen(profile, media, theme, strings);
        }
        return true;
    }

    private void installListen(NagramDexProfile profile, MediaControllerAgent media, HostTheme theme,
            HostStrings strings) {
        HostBridge bridge = host.bridge;
        VideoBackgroundSession session = new VideoBackgroundSession(logger);
        ListenVideoAgent agent = new ListenVideoAgent(host, media, session, theme, strings,
                new PhotoViewerAgent(host, session, logger), new PlayerUiAgent(host, logger), logger);
        listen = agent;
        // The video timer follows the controller's playing video and pauses it when due.
        session.bind(() -> {
            Object message = media.playingMessage();
            return new VideoBackgroundSession.ProbeResult(agent.current() != null || session.isBackgroundActive(),
                    host.messageIdOf(message), host.playbackStateOf(media.activePlayer()) == STATE_ENDED,
                    message != null);
        }, media::pausePlayback, () -> { });
        if (profile.hasListenUiSupport()) {
            // The viewer's menu gets the listen item once its parent activity is set.
            Set<Object> menus = Collections.newSetFromMap(new WeakHashMap<>());
            Xp.hook(profile.method(bridge, new HashMap<>(), "pv.setParentActivity"), chain -> {
                Object result = chain.proceed();
                Object viewer = chain.getThisObject();
                Object menu = bridge.getField(viewer, "menuItem");
                if (chain.getArg(0) instanceof Activity && menu != null && menus.add(menu)) {
                    agent.addMenuItem(viewer, (Activity) chain.getArg(0), menu);
                }
                return result;
            });
        }
        if (profile.hasNotificationSupport()) {
            new ListenVideoMediaActions(agent).install();
            MusicServiceMembers service = new MusicServiceMembers(bridge,
                    profile.classOf(bridge, NagramDexProfile.KEY_MPS));
            hookSkip(service.onSkipToNext, true);
            hookSkip(service.onSkipToPrevious, false);
        }
    }

    /** The notification's skip buttons move through the listen queue while it has a current item. */
    private void hookSkip(Method method, boolean next) {
        Xp.hook(method, chain -> listen.current() != null && listen.skip(next) ? null : chain.proceed());
    }
}
