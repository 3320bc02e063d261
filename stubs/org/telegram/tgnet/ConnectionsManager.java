/* Stand-in host (the chat client cannot be had here): hands out request guids and cancels by guid. */
package org.telegram.tgnet;

import java.util.HashSet;
import java.util.Set;

public class ConnectionsManager {
    private static final ConnectionsManager INSTANCE = new ConnectionsManager();
    private static int lastClassGuid;
    public final Set<Integer> cancelledGuids = new HashSet<>();

    public static ConnectionsManager getInstance(int account) {
        return INSTANCE;
    }

    public static synchronized int generateClassGuid() {
        return ++lastClassGuid;
    }

    public void cancelRequestsForGuid(int guid) {
        cancelledGuids.add(guid);
    }
}
