/*
 * Checks the module's start paths: the shared host hooks the player once each, a placeholder dex
 * leaves the host unhooked with only a log line, and a fresh install writes the profile cache that
 * the next start reads.
 */
package com.lanvavo.nagramx.videotimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.github.libxposed.api.StandInFramework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;

@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {
    @Test
    public void hostStartLoadsTheModuleAndHooksThePlayer() throws Exception {
        VideoTimerModule module = StandInHost.shared().start();

        assertNotNull(module.host);
        assertNotNull(module.audio);
        // StandInFramework.reset runs at each start, so a count of one means this start hooked
        // playMessage exactly once.
        assertEquals(1, StandInFramework.hookCount(
                MediaController.class.getMethod("playMessage", MessageObject.class)));
        assertEquals(1, StandInFramework.hookCount(
                MediaController.class.getMethod("pauseMessage", MessageObject.class, boolean.class)));
    }

    @Test
    public void startWithoutAUsableProfileLeavesTheHostUntouched() throws Exception {
        // Without withHostDex the APK's classes.dex holds only a header, so the profile cannot
        // resolve and nothing is written or hooked.
        StandInHost host = new StandInHost();
        VideoTimerModule module = host.start();

        assertNull(module.host);
        assertFalse(host.cacheFile().exists());
        assertEquals(0, StandInFramework.hookCount(
                MediaController.class.getMethod("playMessage", MessageObject.class)));
        assertTrue(StandInFramework.log().contains("Host profile unavailable; module inactive"));
    }

    @Test
    public void freshInstallResolvesTheHostFromItsDexAndTheNextStartUsesTheStoredProfile() throws Exception {
        StandInHost host = new StandInHost().withHostDex();
        VideoTimerModule module = host.start();

        assertTrue(host.cacheFile().exists());
        assertNotNull(module.audio);
        assertNotNull(module.listen);
        // The resolved profile points at the host's real pauseMessage(MessageObject, boolean).
        assertEquals(MediaController.class.getMethod("pauseMessage", MessageObject.class, boolean.class),
                module.host.media.pauseMessage);
        // A fresh resolve must not log the cache-hit line.
        assertFalse(StandInFramework.log().toString().contains("命中"));

        // A second start on the same install must log the cache-hit line first and still set up
        // listen.
        assertNotNull(host.start().listen);
        assertTrue(StandInFramework.log().get(0).startsWith("命中 Nagram DexKit DEX CRC 缓存"));
    }
}
