/* Stand-in host (the chat client cannot be had here): a seek bar that reports drags to its delegate. */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;

public class SeekBarView extends View {
    public interface SeekBarViewDelegate {
        void onSeekBarDrag(boolean stop, float progress);

        void onSeekBarPressed(boolean pressed);
    }

    public SeekBarViewDelegate delegate;
    public float progress;

    public SeekBarView(Context context) {
        super(context);
    }

    public void setDelegate(SeekBarViewDelegate value) {
        delegate = value;
    }

    public void setProgress(float value, boolean animated) {
        progress = value;
        ((View) this).invalidate();
    }
}
