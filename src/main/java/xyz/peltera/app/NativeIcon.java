/*
 * Draws a small set of outline icons as a Drawable, picking the shapes by a string key and
 * stroking all of them with one shared anti-aliased paint. Every shape is laid out on a 24 by 24
 * unit grid, and draw scales that grid to the current bounds. Alpha and color filter changes go to
 * the same paint and request a redraw.
 */
package xyz.peltera.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class NativeIcon extends Drawable {
    private final String key;
    /**
     * A single paint strokes every shape, so the color, alpha and filter set on it apply to the
     * whole icon.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NativeIcon(String key, int color) {
        this.key = key;
        paint.setColor(color);
        // The stroke width is in grid units because it is applied after the canvas is scaled, so
        // with 48 px bounds (scale 2) strokes come out about 3.6 px wide.
        paint.setStrokeWidth(1.8f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Reads the values as x,y pairs, moving to the first pair and drawing lines through the rest,
     * so it needs an even count of at least two. The path stays open unless the last pair repeats
     * the first, as in play and shield.
     */
    private void line(Canvas canvas, float... values) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
        canvas.drawPath(path, paint);
    }

    @Override public void draw(Canvas canvas) {
        // The translate and scale are undone by restoreToCount, so later drawing on the same
        // canvas is not shifted or scaled.
        int save = canvas.save();
        Rect r = getBounds();
        canvas.translate(r.left, r.top);
        // Each axis is scaled on its own: 48 by 36 bounds give 2 across and 1.5 down, so
        // non-square bounds stretch the icon.
        canvas.scale(r.width() / 24f, r.height() / 24f);
        switch (key) {
            case "home" -> {
                line(canvas, 3, 10, 12, 3, 21, 10);
                line(canvas, 5, 9, 5, 21, 10, 21, 10, 14, 14, 14, 14, 21, 19, 21, 19, 9);
            }
            case "live" -> {
                canvas.drawRoundRect(2, 5, 17, 20, 3, 3, paint);
                line(canvas, 17, 10, 22, 7, 22, 18, 17, 15);
            }
            case "chat" -> {
                canvas.drawRoundRect(3, 4, 21, 18, 4, 4, paint);
                line(canvas, 7, 18, 5, 22, 12, 18);
                line(canvas, 7, 10, 17, 10);
                line(canvas, 7, 14, 13, 14);
            }
            case "content" -> {
                canvas.drawRoundRect(4, 3, 20, 21, 2, 2, paint);
                line(canvas, 8, 8, 16, 8);
                line(canvas, 8, 12, 16, 12);
                line(canvas, 8, 16, 13, 16);
            }
            case "user" -> {
                canvas.drawCircle(12, 7, 4, paint);
                // A sweep of 180 degrees starting at 180 traces the upper half of the oval, which
                // gives the shoulders from y 20 up to y 13.
                canvas.drawArc(4, 13, 20, 27, 180, 180, false, paint);
            }
            case "search" -> {
                canvas.drawCircle(10, 10, 6, paint);
                line(canvas, 15, 15, 21, 21);
            }
            case "back" -> line(canvas, 15, 5, 8, 12, 15, 19);
            case "play" -> line(canvas, 8, 4, 20, 12, 8, 20, 8, 4);
            case "pause" -> {
                line(canvas, 8, 5, 8, 19);
                line(canvas, 16, 5, 16, 19);
            }
            case "next" -> line(canvas, 9, 6, 15, 12, 9, 18);
            case "scan" -> {
                canvas.drawRect(3, 3, 9, 9, paint);
                canvas.drawRect(15, 3, 21, 9, paint);
                canvas.drawRect(3, 15, 9, 21, paint);
                line(canvas, 15, 15, 18, 15, 18, 18, 21, 18, 21, 21);
                line(canvas, 15, 19, 15, 21);
                line(canvas, 21, 13, 21, 14);
            }
            case "apps" -> {
                // x and y each take 4 and 14, which gives four 6-unit squares with a 4-unit gap
                // between them.
                for (int x = 4; x < 18; x += 10) for (int y = 4; y < 18; y += 10) canvas.drawRoundRect(x, y, x + 6, y + 6, 1, 1, paint);
            }
            case "music" -> {
                line(canvas, 9, 17, 9, 5, 20, 3, 20, 15);
                line(canvas, 9, 8, 20, 6);
                canvas.drawOval(3, 16, 9, 21, paint);
                canvas.drawOval(14, 14, 20, 19, paint);
            }
            case "shield" -> {
                line(canvas, 12, 2, 21, 6, 19, 16, 12, 22, 5, 16, 3, 6, 12, 2);
                line(canvas, 8, 12, 11, 15, 16, 9);
            }
            case "bell" -> {
                canvas.drawArc(6, 3, 18, 18, 180, 180, false, paint);
                line(canvas, 6, 10, 6, 16, 3, 18, 21, 18, 18, 16, 18, 10);
                // Starting at 0 and sweeping 180 degrees draws the lower half, which forms the
                // clapper under the bell's base line.
                canvas.drawArc(9, 18, 15, 23, 0, 180, false, paint);
            }
            case "docs" -> {
                canvas.drawRoundRect(4, 3, 20, 21, 2, 2, paint);
                line(canvas, 8, 8, 16, 8);
                line(canvas, 8, 12, 16, 12);
                line(canvas, 8, 16, 13, 16);
            }
            // Any key not matched above, including a misspelled one, draws two concentric circles.
            default -> {
                canvas.drawCircle(12, 12, 8, paint);
                canvas.drawCircle(12, 12, 3, paint);
            }
        }
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Strokes leave most pixels empty and the alpha can vary, so the drawable is reported as
     * translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
