/* Stand-in host (the chat client cannot be had here): locale strings (none of its own) and its loading state. */
package org.telegram.messenger;

public class LocaleController {
    private boolean loadingRemote;

    @Override
    public String toString() {
        return new StringBuilder("LocaleController").append(" isLoadingRemote=").append(loadingRemote).toString();
    }

    /** The host has no translations of its own here, so every key falls back to the caller. */
    public static String getString(String key, int resource) {
        return null;
    }
}
