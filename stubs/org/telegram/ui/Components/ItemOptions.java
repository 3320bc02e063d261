/* Stand-in host (the chat client cannot be had here): a popup of option rows anchored to a view. */
package org.telegram.ui.Components;

import android.view.View;
import android.widget.LinearLayout;

public class ItemOptions {
    public View scrimView;
    public LinearLayout layout;

    public ItemOptions addView(View view) {
        layout.addView(view);
        return this;
    }

    public void dismiss() {
    }
}
