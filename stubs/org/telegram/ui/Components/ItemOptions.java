/* Stand-in host (the chat client cannot be had here): a popup of option rows anchored to a view; scrolling the anchor's window closes it. */
package org.telegram.ui.Components;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import org.telegram.ui.ActionBar.ActionBarMenuSubItem;

public class ItemOptions {
    public final View scrimView;
    public final LinearLayout layout;
    public int selectorColor;
    public boolean shown;
    private final ViewTreeObserver.OnScrollChangedListener closeOnScroll = this::dismiss;

    public ItemOptions(View scrimView) {
        this.scrimView = scrimView;
        layout = new LinearLayout(scrimView.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
    }

    public ItemOptions addView(ActionBarMenuSubItem item) {
        item.setSelectorColor(selectorColor);
        layout.addView(item);
        return this;
    }

    public void show() {
        scrimView.getViewTreeObserver().addOnScrollChangedListener(closeOnScroll);
        shown = true;
    }

    public void dismiss() {
        scrimView.getViewTreeObserver().removeOnScrollChangedListener(closeOnScroll);
        shown = false;
    }
}
