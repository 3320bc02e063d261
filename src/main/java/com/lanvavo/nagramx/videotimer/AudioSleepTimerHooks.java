/*
 * Connects the sleep-timer agent to the host's media player through Xposed hooks and reflection,
 * and implements Playback by reading the host's currently playing message. install checks the
 * required members and hooks play, pause, player cleanup, and the player alert's construction and
 * show for the timer menu. It unhooks all of them if the play, pause or cleanup hook or the menu
 * install fails. setDelegate and photo-view state hooks are added afterwards, and their results
 * are not checked. The delegate's onStateChanged is hooked once per method and routed through
 * agent.beforeState and afterState. playDepth and stateDepth track hook nesting, so callbacks
 * raised inside play or a state change do not cancel the timer.
 */
package com.lanvavo.nagramx.videotimer;

import com.lanvavo.nagramx.videotimer.core.Xp;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

final class AudioSleepTimerHooks implements AudioSleepTimerAgent.Playback {
    private final HostProfile host;
    private final HostBridge bridge;
    private final MediaControllerAgent media;
    private final HostBridge.Logger logger;
    private final AudioSleepTimerAgent agent;
    private final AudioTimerMenu menu;
    private final Class<?> audioAttribute;
    private final Field delegateField;
    /**
     * Methods already hooked. Keying by Method means an onStateChanged shared by many delegate
     * instances is hooked at most once.
     */
    private final Set<Method> hookedDelegates = new HashSet<>();
    private boolean installed;
    /**
     * Nesting depth of the play hook. Only the outermost successful call notifies the agent, and
     * while it is non-zero both cleanup and afterState stay silent.
     */
    private int playDepth;
    /**
     * Non-zero while a hooked onStateChanged runs, so a cleanup triggered from it does not cancel.
     */
    private int stateDepth;
    private volatile boolean disposed;

    AudioSleepTimerHooks(
            HostProfile host,
            MediaControllerAgent media,
            HostTheme theme,
            HostStrings strings,
            HostBridge.Logger logger) {
        this.host = host;
        bridge = host.bridge;
        this.media = media;
        this.logger = logger;
        audioAttribute = bridge.loadClass(
                "org.telegram.tgnet.TLRPC$TL_documentAttributeAudio");
        delegateField = findDelegateField();
        agent = new AudioSleepTimerAgent(this, logger);
        menu = new AudioTimerMenu(host, theme, strings, logger, agent,
                this::prepareCurrent);
    }

    boolean install() {
        // Repeat calls return true only if an earlier install succeeded and dispose has not run.
        if (installed || disposed) return installed && !disposed;
        if (host.media.audioPlayerField == null || host.media.playMessage == null
                || host.media.pauseMessage == null || host.message.isMusic == null
                || host.message.getDocument == null || audioAttribute == null
                || delegateField == null) {
            logger.log("音频定时入口不可用：缺少音频播放器、类型校验或 delegate", null);
            return false;
        }

        XposedInterface.HookHandle playHook = Xp.hook(host.media.playMessage, chain -> {
            playDepth++;
            try {
                Object result = chain.proceed();
                // Only a successful outermost play reacts. prepareCurrent hooks the new player's
                // delegate before the agent reconciles.
                if (Boolean.TRUE.equals(result) && playDepth == 1) {
                    prepareCurrent();
                    agent.played(true);
                }
                return result;
            } finally {
                playDepth--;
            }
        });
        XposedInterface.HookHandle pauseHook = Xp.hook(host.media.pauseMessage, chain -> {
            Object result = chain.proceed();
            // Pause methods returning void have no success flag, so they always trigger observe.
            if (Boolean.TRUE.equals(result)
                    || host.media.pauseMessage.getReturnType() == void.class) {
                agent.observe();
            }
            return result;
        });
        // The menu is attached after construction and again on show. menu.install is told whether
        // at least one of these two hooks exists.
        XposedInterface.HookHandle alertHook = Xp.hook(host.playerUi.alertConstructor,
                XposedInterface.ExceptionMode.PROTECTIVE, chain -> {
                    Object result = chain.proceed();
                    menu.attach(chain.getThisObject());
                    return result;
                });
        XposedInterface.HookHandle showHook = Xp.hook(
                bridge.findMethod(host.playerUi.alertClass, "show", 0), chain -> {
                    if (host.playerUi.alertClass.isInstance(chain.getThisObject())) {
                        menu.attach(chain.getThisObject());
                    }
                    return chain.proceed();
                });

        // Only a non-static void cleanup method is hooked. Any other leaves cleanupHook null,
        // which fails the install.
        Method cleanup = host.media.cleanupPlayer4 != null
                ? host.media.cleanupPlayer4 : host.media.cleanupPlayer2;
        XposedInterface.HookHandle cleanupHook = cleanup == null
                || Modifier.isStatic(cleanup.getModifiers())
                || cleanup.getReturnType() != void.class ? null
                : Xp.hook(cleanup, chain -> {
                    Object result = chain.proceed();
                    // A cleanup that leaves no playing message cancels the timer, unless it runs
                    // inside a play or state callback.
                    if (playDepth == 0 && stateDepth == 0
                            && media.playingMessage() == null) {
                        agent.cancel();
                    }
                    return result;
                });
        if (playHook == null || pauseHook == null || cleanupHook == null
                || !menu.install(alertHook != null || showHook != null)) {
            // Rolls back every hook created so far, so a failed install leaves nothing attached.
            XposedInterface.HookHandle[] created = {playHook, pauseHook, cleanupHook, alertHook, showHook};
            for (XposedInterface.HookHandle handle : created) if (handle != null) handle.unhook();
            logger.log("音频定时入口不可用：播放、停止或更多菜单 Hook 安装失败", null);
            return false;
        }
        installed = true;

        // These hooks are optional and only run after installed is set, so their failure does not
        // undo the install.
        if (host.player.setDelegate != null) {
            Xp.hook(host.player.setDelegate, chain -> {
                Object result = chain.proceed();
                // Only delegates set on the current audio player are hooked.
                if (chain.getThisObject() == audioPlayer()) {
                    attachDelegate(chain.getArg(0));
                }
                return result;
            });
        }
        if (host.photo.updatePlayerState != null) {
            Xp.hook(host.photo.updatePlayerState, chain -> {
                Object result = chain.proceed();
                Object target = chain.getThisObject();
                Object first = chain.getArg(0);
                Object second = chain.getArg(1);
                // The flag and state may come in either argument order. A Boolean first argument
                // is the playing flag, otherwise the second is read. The first Number found is the
                // state, or -1 if there is none.
                boolean playing = first instanceof Boolean
                        ? (Boolean) first : Boolean.TRUE.equals(second);
                int state = first instanceof Number ? ((Number) first).intValue()
                        : second instanceof Number ? ((Number) second).intValue() : -1;
                // 3 = 就绪
                if (host.isPhotoVisible(target)
                        && host.isVideoMessage(host.messageOf(target))
                        && playing && state == 3) {
                    // A video message becoming ready in the visible photo view stops the audio
                    // timer.
                    agent.cancel();
                }
                return result;
            });
        }
        logger.log("音频定时 Hook 已安装（排除聊天语音）", null);
        return true;
    }

    private Object audioPlayer() {
        return bridge.getField(media.controller(), host.media.audioPlayerField);
    }

    /**
     * 优先使用宿主提供的字段，否则按名称或唯一的同类型实例字段匹配 delegate。
     */
    private Field findDelegateField() {
        if (host.player.delegateField != null) return host.player.delegateField;
        Class<?> delegateType = host.player.delegateType;
        if (delegateType == null || host.videoPlayerClass == null) return null;
        Field delegate =
                bridge.findField(host.videoPlayerClass, "delegate");
        if (delegate != null && delegate.getType() == delegateType) return delegate;

        Field match = null;
        for (Field field : host.videoPlayerClass.getDeclaredFields()) {
            if (field.getType() != delegateType
                    || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            // A second non-static field of the delegate type makes the choice ambiguous, so no
            // field is used.
            if (match != null) return null;
            match = field;
        }
        if (match != null) match.setAccessible(true);
        return match;
    }

    /**
     * Hooks the delegate's onStateChanged(boolean, int). Returns true if it is hooked now or
     * already was, and false for a null delegate, a missing, static or non-void method, or a
     * failed hook.
     */
    private boolean attachDelegate(Object delegate) {
        if (disposed || delegate == null) return false;
        Method state = bridge.findMethod(
                delegate.getClass(), "onStateChanged", boolean.class, int.class);
        if (state == null || state.getReturnType() != void.class
                || Modifier.isStatic(state.getModifiers())) {
            return false;
        }
        if (hookedDelegates.contains(state)) return true;

        try {
            if (Xp.hook(state, chain -> {
                        Object player = audioPlayer();
                        // The hook is shared by every instance of the class, so calls from
                        // delegates not currently held by the audio player pass straight through.
                        if (disposed || player == null
                                || bridge.getField(player, delegateField)
                                        != chain.getThisObject()) {
                            return chain.proceed();
                        }
                        boolean playing = Boolean.TRUE.equals(chain.getArg(0));
                        int playbackState = ((Number) chain.getArg(1)).intValue();
                        // Returning null skips the host's void method entirely.
                        if (agent.beforeState(player, playing, playbackState)) return null;
                        stateDepth++;
                        try {
                            Object result = chain.proceed();
                            // During a play call afterState is skipped; the play hook's own played
                            // call reconciles afterwards.
                            if (playDepth == 0) {
                                agent.afterState(player, playing, playbackState);
                            }
                            return result;
                        } finally {
                            stateDepth--;
                        }
                    }) == null) {
                logger.log("音频定时入口不可用：结束回调 Hook 未安装", null);
                return false;
            }
            hookedDelegates.add(state);
            return true;
        } catch (RuntimeException error) {
            hookedDelegates.remove(state);
            logger.log("音频结束回调安装失败", error);
            return false;
        }
    }

    /**
     * Makes sure the current player's delegate is hooked before play is reported or the menu
     * relies on it. Returns false when not installed, or when there is no music track or no
     * player.
     */
    private boolean prepareCurrent() {
        AudioSleepTimerAgent.State state = read();
        return installed && state != null && state.track != null && state.player != null
                && attachDelegate(bridge.getField(state.player, delegateField));
    }

    /**
     * Builds a fresh State on each call. playing requires the controller not paused, isPlaying
     * true and playback state 3 (ready), and track is null for non-music messages.
     */
    @Override
    public AudioSleepTimerAgent.State read() {
        Object message = media.playingMessage();
        if (message == null) return null;
        AudioSleepTimerAgent.Track track = musicTrack(message);
        Object player = audioPlayer();
        boolean playing = !media.isPaused() && player != null
                && Boolean.TRUE.equals(bridge.invoke(player, host.player.isPlaying))
                && host.playbackStateOf(player) == 3;
        boolean downloading = Boolean.TRUE.equals(bridge.getField(
                media.controller(), host.media.downloadingCurrentMessageField));
        return new AudioSleepTimerAgent.State(track, player, playing, downloading);
    }

    /**
     * Accepts only music that is neither video nor round video and whose document has at least one
     * audio attribute, each with voice explicitly false. A missing or true voice flag, a
     * non-numeric account, or a zero dialog or message id rejects the message.
     */
    AudioSleepTimerAgent.Track musicTrack(Object message) {
        if (message == null
                || !Boolean.TRUE.equals(bridge.invoke(message, host.message.isMusic))
                || host.isVideoMessage(message)
                || Boolean.TRUE.equals(bridge.invoke(message, host.message.isRoundVideo))) {
            return null;
        }
        Object document = bridge.invoke(message, host.message.getDocument);
        Object attributes = bridge.getField(document, "attributes");
        if (!(attributes instanceof Iterable<?>)) return null;

        boolean hasAudioAttribute = false;
        for (Object item : (Iterable<?>) attributes) {
            if (audioAttribute == null || !audioAttribute.isInstance(item)) continue;
            Object voice = bridge.getField(item, "voice");
            if (!(voice instanceof Boolean) || (Boolean) voice) return null;
            hasAudioAttribute = true;
        }
        if (!hasAudioAttribute) return null;

        Object account = bridge.getField(message, host.message.currentAccountField);
        long dialog = host.dialogIdOf(message);
        int id = host.messageIdOf(message);
        return account instanceof Number && dialog != 0 && id != 0
                ? new AudioSleepTimerAgent.Track(((Number) account).intValue(), dialog, id) : null;
    }

    @Override
    public void pause(AudioSleepTimerAgent.State expected) {
        AudioSleepTimerAgent.State current = read();
        if (disposed || current == null || current.player != expected.player
                || !expected.track.equals(current.track)) return;
        media.pausePlayback();
        logger.log("音频定时到期，已请求宿主暂停", null);
        menu.finished();
    }

    @Override
    public void changed() {
        menu.refresh();
    }

    /**
     * Hooks are not removed. Their state callbacks pass through, and the agent's entry points
     * return early once the flags are set.
     */
    void dispose() {
        disposed = true;
        agent.dispose();
        menu.dispose();
        hookedDelegates.clear();
    }
}
