/* Stand-in host (the chat client cannot be had here): plain class under the readable name the module looks up. */
package org.telegram.ui.Components;

import android.content.Context;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout {
    public NumberPicker(Context context) {
        super(context);
    }
}
