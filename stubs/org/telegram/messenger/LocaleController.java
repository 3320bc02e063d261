/* Stand-in host (the chat client cannot be had here): plain class under the readable name the module looks up. */
package org.telegram.messenger;

public class LocaleController {
    /** The host has no translations of its own here, so every key falls back to the caller. */
    public static String getString(String key, int resource) {
        return null;
    }
}
