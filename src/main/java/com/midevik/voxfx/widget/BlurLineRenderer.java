/*
 * Builds one Path through every point, evenly spaced from x 0 to the full width, and strokes it
 * with the two paints given at construction, keeping no other state between calls.
 */
package com.midevik.voxfx.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Draws the points as one line across the view, around its middle: the blurred paint first, the
 * plain line over it.
 */
public class BlurLineRenderer {

    private Paint mLinePaint;
    private Paint mBlurPaint;

    public BlurLineRenderer(Paint linePaint, Paint blurPaint) {
        mLinePaint = linePaint;
        mBlurPaint = blurPaint;
    }

    public void render(Canvas canvas, byte[] points, int width, int height) {
        Path path = new Path();
        for (int i = 0; i < points.length; i++) {
            // A point of -128..127 spans the height, 0 on the middle line.
            float x = (float) width * i / (points.length - 1);
            // Example with height 200: point 64 gives 100 - 64 * 100 / 128 = 50, a quarter from
            // the top; -128 gives 200, the bottom edge; 127 stays just below the top.
            float y = height / 2f - points[i] * (height / 2f) / 128;
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, mBlurPaint);
        canvas.drawPath(path, mLinePaint);
    }
}
