/* Stand-in host (the chat client cannot be had here): a view that shows a message's image. */
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ImageView;

public class BackupImageView extends ImageView {
    public BackupImageView(Context context) {
        super(context);
    }
}
