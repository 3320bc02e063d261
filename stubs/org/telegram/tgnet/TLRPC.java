/* Stand-in host (the chat client cannot be had here): the message, document and attribute types the module reads. */
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {
    public static class Message {
        public int id;
        /** Set on a message that stands in for another, whose id it then answers with. */
        public int ephemeralAnchorMsgId;
        public long dialog_id;
        /** Seconds a viewed secret media message lives; 0 for an ordinary one. */
        public int ttl;
        public Peer from_id;
        public Document document;
        public TL_game game;
    }
    public static class TL_game {
        public Document document;
    }
    public static class Document {
        public String file_name;
        public String mime_type;
        public long duration;
        public ArrayList<DocumentAttribute> attributes = new ArrayList<>();
        public ArrayList<PhotoSize> thumbs = new ArrayList<>();
    }
    public static class PhotoSize {
        public String type;
        public int w;
        public int h;
    }
    public static class DocumentAttribute {
        public boolean voice;
        /** Seconds. */
        public double duration;
    }
    public static class TL_documentAttributeAudio extends DocumentAttribute {
    }
    public static class TL_documentAttributeVideo extends DocumentAttribute {
    }
    public static class Peer {
        public long user_id;
        public long chat_id;
    }
    public static class InputPeer {
        public long user_id;
        public long chat_id;
    }
}
