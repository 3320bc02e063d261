/* Stand-in host (the chat client cannot be had here): the message, document and attribute types the module reads. */
package org.telegram.tgnet;

import java.util.ArrayList;

public class TLRPC {
    public static class Message {
        public int id;
        public long dialog_id;
        public Document document;
    }

    public static class Document {
        public String file_name;
        public long duration;
        public ArrayList<Object> attributes = new ArrayList<>();
    }

    public static class TL_documentAttributeAudio {
        public boolean voice;
    }

    public static class TL_documentAttributeVideo {
    }
}
