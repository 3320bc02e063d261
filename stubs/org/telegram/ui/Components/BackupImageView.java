/*
 * Stand-in host (the chat client cannot be had here): a view that shows a message's image. No
 * files are loaded here, so it keeps the placeholder on screen and records the locations it was
 * asked to show.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.telegram.messenger.ImageLocation;

public class BackupImageView extends ImageView {
    public ImageLocation imageLocation;
    public String imageFilter;
    public ImageLocation thumbLocation;

    public BackupImageView(Context context) {
        super(context);
    }

    public void setImage(ImageLocation image, String filter, ImageLocation thumb, String thumbFilter,
                         Drawable placeholder, String ext, long size, Object parentObject) {
        imageLocation = image;
        imageFilter = filter;
        thumbLocation = thumb;
        setImageDrawable(placeholder);
    }
}
