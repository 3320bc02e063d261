/* Stand-in host (the chat client cannot be had here): hands out request guids and cancels by guid. */
package org.telegram.tgnet;

import org.telegram.messenger.BaseController;

import java.util.HashSet;
import java.util.Set;

public class ConnectionsManager extends BaseController {
    private static final ConnectionsManager INSTANCE = new ConnectionsManager();
    private static int lastClassGuid;
    public final Set<Integer> cancelledGuids = new HashSet<>();

    private ConnectionsManager() {
        super(0);
    }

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
