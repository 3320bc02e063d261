/* Stand-in host (the chat client cannot be had here): one row of a popup menu with a text and a subtext. */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

public class ActionBarMenuSubItem extends FrameLayout {
    public CharSequence text;
    public CharSequence subtext;
    public Drawable icon;

    public ActionBarMenuSubItem(Context context, boolean needCheck, boolean top) {
        super(context);
    }

    public void setText(CharSequence value) {
        text = value;
    }

    public void setSubtext(CharSequence value) {
        subtext = value;
    }

    public void setTextAndIcon(CharSequence value, int iconResource, Drawable drawable) {
        text = value;
        icon = drawable;
    }

    public void setSelectorColor(int color) {
    }
}
