/* Stand-in host (the chat client cannot be had here): plain class under the readable name the module looks up. */
package org.telegram.messenger;

public class FileLoader {
    public static String getDocumentFileName(org.telegram.tgnet.TLRPC.Document document) {
        return document == null ? null : document.file_name;
    }
}
