/* Stand-in host (the chat client cannot be had here): the chat's shared media, served page
 * by page from the messages a chat holds and answered through NotificationCenter.mediaDidLoad.
 */
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaDataController {
    public static final int MEDIA_VIDEOS_ONLY = 7;
    private static final Map<Integer, MediaDataController> INSTANCES = new HashMap<>();

    /** The messages each chat holds, by dialog id. */
    public final Map<Long, List<MessageObject>> chats = new HashMap<>();
    private final int account;

    private MediaDataController(int account) {
        this.account = account;
    }

    public static synchronized MediaDataController getInstance(int account) {
        return INSTANCES.computeIfAbsent(account, MediaDataController::new);
    }

    /** Answers older media (ids below maxId, newest first) or, with minId, newer media (ascending). */
    public void loadMedia(long dialogId, int count, int maxId, int minId, int type, long topicId, int fromCache,
                          int classGuid, int requestIndex, Object replyMessage, String tag) {
        Log.d("MediaDataController", new StringBuilder("load media did ").append(dialogId).append(" count = ")
                .append(count).toString());
        boolean newer = minId != 0;
        List<MessageObject> matching = new ArrayList<>();
        for (MessageObject message : chats.getOrDefault(dialogId, new ArrayList<>())) {
            int id = message.getId();
            if (type == MEDIA_VIDEOS_ONLY && !message.isVideo()) continue;
            if (newer ? id > minId : maxId == 0 || id < maxId) matching.add(message);
        }
        Comparator<MessageObject> byId = Comparator.comparingInt(MessageObject::getId);
        matching.sort(newer ? byId : byId.reversed());
        boolean end = matching.size() <= count;
        ArrayList<MessageObject> page = new ArrayList<>(matching.subList(0, Math.min(count, matching.size())));
        new Handler(Looper.getMainLooper()).post(() -> NotificationCenter.getInstance(account).postNotificationName(
                NotificationCenter.mediaDidLoad, dialogId, matching.size(), page, classGuid, type, end, newer,
                requestIndex));
    }
}
