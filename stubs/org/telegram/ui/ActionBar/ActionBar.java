/* Stand-in host (the chat client cannot be had here): the page's title bar. */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.FrameLayout;

public class ActionBar extends FrameLayout {
    public CharSequence title;

    public ActionBar(Context context) {
        super(context);
    }

    public void setTitle(CharSequence value) {
        title = value;
    }
}
