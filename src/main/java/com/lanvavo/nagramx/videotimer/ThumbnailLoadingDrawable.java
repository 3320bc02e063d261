/*
 * Draws a loading ring for a thumbnail: a faint full circle always, plus a spinner while loading,
 * for at most MAX_ANIMATION_MS. The spinner comes from the host's progress component through
 * HostProgress when that resolves, and otherwise from a 105° arc that turns once every
 * ROTATION_MS. Each animated frame asks the thumbnail view to redraw on the next animation frame.
 * Once loading stops, runs past the limit or the view is hidden, no redraw is requested and the
 * spinner stops.
 */
package com.lanvavo.nagramx.videotimer;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import java.lang.reflect.Method;

final class ThumbnailLoadingDrawable extends Drawable {
    private static final long ROTATION_MS = 900;
    // 旋转动画最长持续时间，超过后只绘制底圈。
    private static final long MAX_ANIMATION_MS = 5000;

    /**
     * Supplies the display density and visibility state and receives the per-frame invalidation.
     */
    private final View thumbnail;
    private final int sizePx;
    private final float strokePx;
    /**
     * Top byte of the ARGB color, later scaled by the drawable alpha.
     */
    private final int colorAlpha;
    private final HostProgress nativeProgress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;
    /**
     * -1 means not loading; otherwise the elapsedRealtime value at which the spinner started.
     */
    private long loadingStartedAt = -1;

    ThumbnailLoadingDrawable(View thumbnail, int color, int sizeDp, HostBridge bridge) {
        this.thumbnail = thumbnail;
        float density = thumbnail.getResources().getDisplayMetrics().density;
        // For example, 24dp at density 2.5 gives 60px, with a 5px stroke.
        sizePx = Math.round(sizeDp * density);
        strokePx = density * 2;
        colorAlpha = color >>> 24;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokePx);
        nativeProgress = new HostProgress(bridge, sizePx / 2, color);
    }

    void setLoading(boolean loading) {
        // With animators disabled system-wide, the start time stays -1 and only the base circle is
        // drawn.
        loadingStartedAt = loading && ValueAnimator.areAnimatorsEnabled() ? SystemClock.elapsedRealtime() : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The stroke is subtracted so it stays inside the bounds: sizePx 60 in 100x40 bounds with
        // a 5px stroke gives (40 - 5) / 2 = 17.5.
        float radius = (Math.min(sizePx, Math.min(bounds.width(), bounds.height())) - strokePx) / 2f;
        if (radius <= 0 || alpha == 0) return;

        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        // colorAlpha 200 with drawable alpha 128 gives round(100.39) = 100, and the base circle
        // then uses 45.
        int filledAlpha = Math.round(colorAlpha * alpha / 255f);
        paint.setAlpha(Math.round(filledAlpha * 0.45f));
        canvas.drawCircle(centerX, centerY, radius, paint);

        if (loadingStartedAt < 0) return;
        long elapsed = SystemClock.elapsedRealtime() - loadingStartedAt;
        // Returns without posting an invalidation, so animation frames stop here.
        if (elapsed >= MAX_ANIMATION_MS || !thumbnail.isAttachedToWindow()
                || thumbnail.getWindowVisibility() != View.VISIBLE || !thumbnail.isShown()) {
            return;
        }

        // The scale is relative to the integer radius sizePx / 2, so a radius of 27.5 at sizePx 60
        // gives about 0.917.
        if (nativeProgress.draw(canvas, centerX, centerY, radius / (sizePx / 2))) {
            thumbnail.postInvalidateOnAnimation();
            return;
        }

        paint.setAlpha(filledAlpha);
        // An elapsed time of 1350ms gives 450 % 900, which is 180°, and subtracting 90° starts the
        // rotation at the top of the circle.
        float sweep = elapsed % ROTATION_MS * 360f / ROTATION_MS;
        canvas.drawArc(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius,
                sweep - 90f,
                105f,
                false,
                paint
        );
        thumbnail.postInvalidateOnAnimation();
    }

    @Override
    public int getIntrinsicWidth() {
        return sizePx;
    }

    @Override
    public int getIntrinsicHeight() {
        return sizePx;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        // The host progress takes alpha as a 0-1 fraction.
        nativeProgress.setAlpha(alpha / 255f);
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * 通过宿主的 InfiniteProgress 绘制加载动画；
     * 调用失败时回退到下面的轻量 Canvas 圆弧。
     */
    static final class HostProgress {
        private final HostBridge bridge;
        private final Method draw;
        private final Method setAlpha;
        private Object progress;

        /**
         * progress stays null when any of the three methods is missing or setColor fails, and then
         * draw() returns false so the canvas arc is used.
         */
        HostProgress(HostBridge bridge, int size, int color) {
            this.bridge = bridge;
            Class<?> progressClass = bridge.loadClass("org.telegram.ui.Components.InfiniteProgress");
            draw = bridge.findMethod(progressClass, "draw", 4, method -> {
                Class<?>[] parameters = method.getParameterTypes();
                return method.getReturnType() == void.class
                        && parameters[0] == Canvas.class
                        && parameters[1] == float.class
                        && parameters[2] == float.class
                        && parameters[3] == float.class;
            });
            setAlpha = bridge.findMethod(
                    progressClass,
                    "setAlpha",
                    1,
                    method -> method.getParameterTypes()[0] == float.class
            );
            Method setColor = bridge.findMethod(
                    progressClass,
                    "setColor",
                    1,
                    method -> method.getParameterTypes()[0] == int.class
            );
            if (draw == null || setAlpha == null || setColor == null) return;
            progress = bridge.newInstance(progressClass, size);
            if (progress != null && !bridge.invokeVoid(progress, setColor, color)) {
                progress = null;
            }
        }

        boolean draw(Canvas canvas, float centerX, float centerY, float scale) {
            if (progress == null) return false;
            // A failed call drops the host progress for good, so later frames use the canvas arc.
            if (bridge.invokeVoid(progress, draw, canvas, centerX, centerY, scale)) return true;
            progress = null;
            return false;
        }

        void setAlpha(float alpha) {
            // A failed setAlpha also drops the host progress, moving drawing to the canvas arc.
            if (progress != null && !bridge.invokeVoid(progress, setAlpha, alpha)) {
                progress = null;
            }
        }
    }
}
