/*
 * Stand-in host (the chat client cannot be had here): a chat message holding a music track or a
 * video of some length, typed by its document. Only the members the module looks up exist.
 */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessageObject {
    public TLRPC.Message messageOwner;
    public int currentAccount;
    public CharSequence caption;
    /** Where playback of this message stopped last. */
    public long playedPositionMs;

    public MessageObject(int account, long dialogId, int id, String name, long durationMs, boolean video) {
        currentAccount = account;
        messageOwner = new TLRPC.Message();
        messageOwner.id = id;
        messageOwner.dialog_id = dialogId;
        messageOwner.document = new TLRPC.Document();
        messageOwner.document.file_name = name;
        messageOwner.document.duration = durationMs;
        TLRPC.DocumentAttribute attribute = video ? new TLRPC.TL_documentAttributeVideo() : new TLRPC.TL_documentAttributeAudio();
        attribute.duration = durationMs / 1000.0;
        messageOwner.document.attributes.add(attribute);
    }

    public int getId() {
        return messageOwner.ephemeralAnchorMsgId != 0 ? messageOwner.ephemeralAnchorMsgId : messageOwner.id;
    }

    public long getDialogId() {
        return getDialogId(messageOwner);
    }

    /** A message without its dialog's id belongs to the dialog of its sender. */
    public static long getDialogId(TLRPC.Message message) {
        if (message.dialog_id == 0 && message.from_id != null) return DialogObject.getPeerDialogId(message.from_id);
        return message.dialog_id;
    }

    public static TLRPC.Document getDocument(TLRPC.Message message) {
        return message.game != null ? message.game.document : message.document;
    }

    public static boolean isVideoDocument(TLRPC.Document document) {
        if (document == null) return false;
        if ("video/x-matroska".equals(document.mime_type)) return true;
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeVideo) return true;
        }
        return false;
    }

    public static boolean isVideoMessage(TLRPC.Message message) {
        return isVideoDocument(getDocument(message));
    }

    public static boolean isMusicDocument(TLRPC.Document document) {
        if (document == null) return false;
        if ("audio/flac".equals(document.mime_type)) return true;
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeAudio) return !attribute.voice;
        }
        return false;
    }

    public static boolean isMusicMessage(TLRPC.Message message) {
        return isMusicDocument(getDocument(message));
    }

    public boolean isMusic() {
        return isMusicMessage(messageOwner) && !isVideoMessage(messageOwner);
    }

    public boolean isVideo() {
        return isVideoMessage(messageOwner);
    }

    /** A round video is a video note: a video attribute marked as recorded like a voice message. */
    public static boolean isRoundVideoDocument(TLRPC.Document document) {
        if (document == null) return false;
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeVideo) return attribute.voice;
        }
        return false;
    }

    public static boolean isRoundVideoMessage(TLRPC.Message message) {
        return isRoundVideoDocument(getDocument(message));
    }

    public boolean isRoundVideo() {
        return isRoundVideoMessage(messageOwner);
    }

    /** A video that destroys itself after it is viewed. */
    public boolean isSecretMedia() {
        return messageOwner.ttl > 0 && (isVideoMessage(messageOwner) || isRoundVideo());
    }

    public TLRPC.Document getDocument() {
        return getDocument(messageOwner);
    }

    public double getDuration() {
        TLRPC.Document document = getDocument();
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute.duration > 0) return attribute.duration;
        }
        return 0;
    }
}
