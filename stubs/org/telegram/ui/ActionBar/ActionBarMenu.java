/* Stand-in host (the chat client cannot be had here): the row of menu buttons that a menu item may belong to. */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

public class ActionBarMenu extends LinearLayout {
    public ActionBarMenu(Context context) {
        super(context);
    }
}
