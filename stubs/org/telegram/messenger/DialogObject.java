/* Stand-in host (the chat client cannot be had here): dialog ids from peers; a group's id is its chat id negated. */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class DialogObject {
    public static long getPeerDialogId(TLRPC.Peer peer) {
        return peer.user_id != 0 ? peer.user_id : -peer.chat_id;
    }

    public static long getPeerDialogId(TLRPC.InputPeer peer) {
        return peer.user_id != 0 ? peer.user_id : -peer.chat_id;
    }
}
