/* Stand-in host (the chat client cannot be had here): per-account observers of numbered events. */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per account; each event id keeps its observers without duplicates, and posting
 * walks a copy of the list, so an observer may unsubscribe while called.
 */
public class NotificationCenter {
    public static final int mediaDidLoad = 1;
    public static final int messagePlayingPlayStateChanged = 2;
    private static final Map<Integer, NotificationCenter> INSTANCES = new HashMap<>();

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private final int account;
    private final Map<Integer, List<NotificationCenterDelegate>> observers = new HashMap<>();

    private NotificationCenter(int account) {
        this.account = account;
    }

    public static synchronized NotificationCenter getInstance(int account) {
        return INSTANCES.computeIfAbsent(account, NotificationCenter::new);
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        List<NotificationCenterDelegate> list = observers.computeIfAbsent(id, key -> new ArrayList<>());
        if (!list.contains(observer)) list.add(observer);
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        List<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) list.remove(observer);
    }

    public void postNotificationName(int id, Object... args) {
        List<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) return;
        for (NotificationCenterDelegate observer : new ArrayList<>(list)) {
            observer.didReceivedNotification(id, account, args);
        }
    }
}
