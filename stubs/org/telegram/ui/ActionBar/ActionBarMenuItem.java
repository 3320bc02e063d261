/* Stand-in host (the chat client cannot be had here): a menu button whose popup holds sub items. */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ActionBarMenuItem extends FrameLayout {
    public final LinearLayout popupLayout;
    public boolean subMenuOpen;
    public int iconColor;
    /** How far the popup opens below where it would open by default. */
    public int additionalYOffset;

    public ActionBarMenuItem(Context context) {
        super(context);
        popupLayout = new LinearLayout(context);
        popupLayout.setOrientation(LinearLayout.VERTICAL);
    }

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor, boolean text,
                             Theme.ResourcesProvider resourcesProvider) {
        this(context);
        if (menu != null) menu.addView(this);
    }

    public ActionBarMenuSubItem addSubItem(int id, int icon, CharSequence text) {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(getContext(), false, false);
        item.setId(id);
        item.setText(text);
        popupLayout.addView(item);
        return item;
    }

    public void setIconColor(int color) {
        iconColor = color;
    }

    public void setAdditionalYOffset(int offset) {
        additionalYOffset = offset;
    }

    public void toggleSubMenu() {
        subMenuOpen = !subMenuOpen;
    }

    public void closeSubMenu() {
        subMenuOpen = false;
    }
}
