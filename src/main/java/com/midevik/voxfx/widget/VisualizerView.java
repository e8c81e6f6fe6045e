/*
 * Keeps the latest array and a BlurLineRenderer: updateVisualizer stores the array and
 * invalidates, and the next onDraw hands it to the renderer with the view's current width and
 * height.
 */
package com.midevik.voxfx.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the last points handed to updateVisualizer, drawn by its renderer.
 */
public class VisualizerView extends View {

    private byte[] mBytes = null;
    private BlurLineRenderer mRenderer = null;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(BlurLineRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Keeps the points and redraws; null clears the view.
     *
     * @param bytes the points, one signed byte each
     */
    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing until both a renderer and points are set; the array is held by reference,
        // so a caller that changes it afterwards changes the next frame.
        if (mBytes != null && mRenderer != null) mRenderer.render(canvas, mBytes, getWidth(), getHeight());
    }
}
