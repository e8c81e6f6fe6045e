/*
 * A FrameLayout that only switches its own visibility; hide() uses GONE rather than INVISIBLE, so
 * the hidden overlay takes no layout space.
 */
package com.midevik.voxfx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Tutorial overlay laid over a screen; its layout keeps it hidden until show().
 */
public class TutoViewer extends FrameLayout {

	public TutoViewer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void show()
	{
		setVisibility(VISIBLE);
	}

	public void hide()
	{
		setVisibility(GONE);
	}
}
