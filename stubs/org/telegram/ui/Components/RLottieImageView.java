/* Stand-in host (the chat client cannot be had here): an animated icon view; the animation is kept by resource id. */
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.ImageView;

public class RLottieImageView extends ImageView {
    public int animation;

    public RLottieImageView(Context context) {
        super(context);
    }

    public void setAnimation(int resourceId, int width, int height) {
        animation = resourceId;
    }
}
