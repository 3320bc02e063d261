/*
 * Stand-in host (the chat client cannot be had here): a chat message holding a music track or a
 * video of some length. Only the members the module looks up exist.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {
    public TLRPC.Message messageOwner;
    public int currentAccount;
    public CharSequence caption;
    private final boolean video;

    public MessageObject(int account, long dialogId, int id, String name, long durationMs, boolean video) {
        currentAccount = account;
        this.video = video;
        messageOwner = new TLRPC.Message();
        messageOwner.id = id;
        messageOwner.dialog_id = dialogId;
        messageOwner.document = new TLRPC.Document();
        messageOwner.document.file_name = name;
        messageOwner.document.duration = durationMs;
        if (video) {
            messageOwner.document.attributes.add(new TLRPC.TL_documentAttributeVideo());
        } else {
            messageOwner.document.attributes.add(new TLRPC.TL_documentAttributeAudio());
        }
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    public static long getDialogId(TLRPC.Message message) {
        return message.dialog_id;
    }

    public boolean isMusic() {
        return !video;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isRoundVideo() {
        return false;
    }

    public boolean isSecretMedia() {
        return false;
    }

    public TLRPC.Document getDocument() {
        return messageOwner.document;
    }

    public double getDuration() {
        return messageOwner.document.duration / 1000.0;
    }
}
