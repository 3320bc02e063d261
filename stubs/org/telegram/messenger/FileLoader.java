/* Stand-in host (the chat client cannot be had here): an account's file loads, here the documents loading for a player and the choice of thumbnail sizes. */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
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

    /** The size whose longer side is nearest to the given side; the first of equals wins. */
    public static TLRPC.PhotoSize getClosestPhotoSizeWithSize(ArrayList<TLRPC.PhotoSize> sizes, int side) {
        TLRPC.PhotoSize closest = null;
        if (sizes == null) return null;
        for (TLRPC.PhotoSize size : sizes) {
            if (closest == null || Math.abs(Math.max(size.w, size.h) - side)
                    < Math.abs(Math.max(closest.w, closest.h) - side)) closest = size;
        }
        return closest;
    }

    public static String getDocumentFileName(TLRPC.Document document) {
        return document == null ? null : document.file_name;
    }
}
