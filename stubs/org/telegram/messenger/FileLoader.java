/* Stand-in host (the chat client cannot be had here): an account's file loads, here only the documents loading for a player. */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FileLoader {
    private static final Map<Integer, FileLoader> INSTANCES = new HashMap<>();
    /** Documents a player waits for; a player that is ready has its file. */
    public final Set<TLRPC.Document> loadingVideos = new HashSet<>();

    public static synchronized FileLoader getInstance(int account) {
        return INSTANCES.computeIfAbsent(account, key -> new FileLoader());
    }

    public static String getDocumentFileName(TLRPC.Document document) {
        return document == null ? null : document.file_name;
    }
}
