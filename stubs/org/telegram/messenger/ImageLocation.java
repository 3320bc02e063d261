/* Stand-in host (the chat client cannot be had here): where an image is found, here one size of a document. */
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class ImageLocation {
    public final TLRPC.PhotoSize photoSize;
    public final TLRPC.Document document;

    private ImageLocation(TLRPC.PhotoSize photoSize, TLRPC.Document document) {
        this.photoSize = photoSize;
        this.document = document;
    }

    public static ImageLocation getForDocument(TLRPC.PhotoSize photoSize, TLRPC.Document document) {
        return photoSize == null || document == null ? null : new ImageLocation(photoSize, document);
    }
}
