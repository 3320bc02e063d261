/* Stand-in host (the chat client cannot be had here): the play / pause icon, a solid square when
 * paused and an outline when playing.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws its bounds as one rectangle, outlined after setPause(true) and filled after
 * setPause(false), ignoring the animated argument.
 */
public class PlayPauseDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int size;
    public boolean pause;

    public PlayPauseDrawable(int size) {
        this.size = size;
    }

    public void setPause(boolean value, boolean animated) {
        pause = value;
        paint.setStyle(value ? Paint.Style.STROKE : Paint.Style.FILL);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
