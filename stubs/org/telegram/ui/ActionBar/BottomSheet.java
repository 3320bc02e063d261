/* Stand-in host (the chat client cannot be had here): a dialog that shows one custom view. */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class BottomSheet extends Dialog {
    public View customView;

    public BottomSheet(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        super(context);
    }

    public void setCustomView(View view) {
        customView = view;
        setContentView(view);
    }

    public void setBackgroundColor(int color) {
    }
}
