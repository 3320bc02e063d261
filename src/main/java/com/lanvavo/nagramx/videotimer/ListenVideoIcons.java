/*
 * Draws one of three stroked line icons as a Drawable whose shapes are written in a 24-by-24 unit
 * grid and scaled to fit the shorter side of its bounds. A static factory picks the icon kind; the
 * constructor fixes the intrinsic size at 24 density-scaled pixels and sets round stroke caps and
 * joins. draw() centers a square, scales the canvas and dispatches to helpers that share one Paint
 * and one reusable RectF. Alpha, an explicit color filter and a tint list combine at draw time,
 * and the tint filter is rebuilt only when its state color or mode changes.
 */
package com.lanvavo.nagramx.videotimer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class ListenVideoIcons extends Drawable {
    private enum Icon { LISTEN, TIMER, PREVIOUS }

    private static final float VIEWPORT = 24f;
    /**
     * Stroke width is in grid units and scales with the canvas, so 48px bounds (scale 2) give a
     * 3.3px line.
     */
    private static final float STROKE = 1.65f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final Icon icon;
    private final int color;
    private final int sizePx;
    private int alpha = 255;
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private PorterDuffColorFilter tintFilter;
    private ColorFilter colorFilter;
    private boolean hasTintFilter;
    private int lastTintColor;
    private PorterDuff.Mode lastTintMode;

    private ListenVideoIcons(Context context, Icon icon, int color) {
        this.icon = icon;
        this.color = color;
        // Density 2.75 gives round(66) = 66px; the max keeps the size at least 1 even for a tiny
        // density.
        sizePx = Math.max(1, Math.round(VIEWPORT * context.getResources().getDisplayMetrics().density));
        // Default bounds let the drawable render even if the caller never sets bounds.
        setBounds(0, 0, sizePx, sizePx);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    static ListenVideoIcons listen(Context context, int color) {
        return new ListenVideoIcons(context, Icon.LISTEN, color);
    }

    static ListenVideoIcons timer(Context context, int color) {
        return new ListenVideoIcons(context, Icon.TIMER, color);
    }

    static ListenVideoIcons previous(Context context, int color) {
        return new ListenVideoIcons(context, Icon.PREVIOUS, color);
    }

    @Override public int getIntrinsicWidth() { return sizePx; }
    @Override public int getIntrinsicHeight() { return sizePx; }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Non-square bounds use the smaller side, so 100x60 draws a 60px square shifted 20px
        // right; empty bounds draw nothing.
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0f) return;
        paint.setColor(color);
        // Color alpha 200 with drawable alpha 128 gives round(200*128/255) = 100.
        paint.setAlpha(Math.round((Color.alpha(color) * alpha) / 255f));
        // An explicit color filter overrides the tint filter.
        paint.setColorFilter(colorFilter == null ? tintFilter : colorFilter);
        // Restoring to the saved count keeps the translate and scale from leaking to the caller's
        // canvas.
        int save = canvas.save();
        canvas.translate(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f);
        float scale = size / VIEWPORT;
        canvas.scale(scale, scale);
        switch (icon) {
            case LISTEN: drawListen(canvas); break;
            case TIMER: drawTimer(canvas); break;
            case PREVIOUS: drawPrevious(canvas); break;
        }
        canvas.restoreToCount(save);
    }

    private void drawPrevious(Canvas canvas) {
        // A vertical bar on the left, then three lines that close a left-pointing triangle.
        canvas.drawLine(5.5f, 5.5f, 5.5f, 18.5f, paint);
        canvas.drawLine(9.0f, 12.0f, 18.5f, 5.5f, paint);
        canvas.drawLine(18.5f, 5.5f, 18.5f, 18.5f, paint);
        canvas.drawLine(18.5f, 18.5f, 9.0f, 12.0f, paint);
    }

    private void drawListen(Canvas canvas) {
        arc.set(4.4f, 4.0f, 19.6f, 19.2f);
        // Starting at 180 degrees with a 180 sweep strokes only the upper half of the oval.
        canvas.drawArc(arc, 180f, 180f, false, paint);
        canvas.drawRoundRect(2.3f, 11.6f, 6.5f, 20.1f, 2.1f, 2.1f, paint);
        canvas.drawRoundRect(17.5f, 11.6f, 21.7f, 20.1f, 2.1f, 2.1f, paint);
        bar(canvas, 9.3f, 15.5f, 2.0f);
        bar(canvas, 12.0f, 15.5f, 5.0f);
        bar(canvas, 14.7f, 15.5f, 2.0f);
    }

    private void drawTimer(Canvas canvas) {
        arc.set(4.0f, 5.4f, 20.0f, 21.4f);
        // A 270-degree sweep from the 3 o'clock position leaves the upper-right quarter open; the
        // next arc fills -62 to -20 degrees inside it, leaving small gaps at both ends.
        canvas.drawArc(arc, 0f, 270f, false, paint);
        canvas.drawArc(arc, -62f, 42f, false, paint);
        // Horizontal cap, then a stem reaching down to the ring's top at y 5.4.
        canvas.drawLine(10.0f, 2.7f, 14.0f, 2.7f, paint);
        canvas.drawLine(12.0f, 2.7f, 12.0f, 5.4f, paint);
        bar(canvas, 8.0f, 14.0f, 1.5f);
        bar(canvas, 10.65f, 14.0f, 4.0f);
        bar(canvas, 13.3f, 14.0f, 6.2f);
        bar(canvas, 15.95f, 14.0f, 2.8f);
    }

    /**
     * Draws a vertical line centered on center; center 15.5 with height 5 spans 13.0 to 18.0.
     */
    private void bar(Canvas canvas, float x, float center, float height) {
        float half = height / 2f;
        canvas.drawLine(x, center - half, x, center + half, paint);
    }

    /**
     * Clamps to 0..255 and invalidates only when the value changes.
     */
    @Override public void setAlpha(int alpha) { alpha = Math.max(0, Math.min(255, alpha)); if (this.alpha != alpha) { this.alpha = alpha; invalidateSelf(); } }
    @Override public int getAlpha() { return alpha; }
    @Override public void setColorFilter(ColorFilter colorFilter) { if (this.colorFilter != colorFilter) { this.colorFilter = colorFilter; invalidateSelf(); } }
    @Override public void setTintList(ColorStateList tint) { this.tint = tint; updateTintFilter(); }
    /**
     * A null mode falls back to SRC_IN rather than disabling the tint.
     */
    @Override public void setTintMode(PorterDuff.Mode tintMode) { this.tintMode = tintMode == null ? PorterDuff.Mode.SRC_IN : tintMode; updateTintFilter(); }
    @SuppressWarnings("deprecation") @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * Reports stateful only when the tint list reacts to state, so state changes reach
     * onStateChange.
     */
    @Override public boolean isStateful() { return super.isStateful() || (tint != null && tint.isStateful()); }

    @Override
    protected boolean onStateChange(int[] state) {
        return updateTintFilter();
    }

    /**
     * Returns true only when the filter was created, replaced or cleared, which onStateChange
     * passes on so the view redraws.
     */
    private boolean updateTintFilter() {
        if (tint == null || tintMode == null) {
            // Clearing an already absent tint is a no-op that returns false.
            if (!hasTintFilter) return false;
            tintFilter = null;
            hasTintFilter = false;
            lastTintColor = Color.TRANSPARENT;
            lastTintMode = null;
            invalidateSelf();
            return true;
        }
        // Resolves the tint for the current state, falling back to the default color.
        int stateColor = tint.getColorForState(getState(), tint.getDefaultColor());
        if (!hasTintFilter || stateColor != lastTintColor || tintMode != lastTintMode) {
            tintFilter = new PorterDuffColorFilter(stateColor, tintMode);
            hasTintFilter = true;
            lastTintColor = stateColor;
            lastTintMode = tintMode;
            invalidateSelf();
            return true;
        }
        return false;
    }
}
