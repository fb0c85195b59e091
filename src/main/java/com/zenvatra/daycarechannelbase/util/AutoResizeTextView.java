/*
 * Fits the text, measured as one line, into the view's inner width by lowering the pixel size from
 * the layout size toward a floor. A change of text, of width or of the floor runs the fit again.
 * Each run starts from maxTextSize, so text that gets shorter grows back to that size.
 */
package com.zenvatra.daycarechannelbase.util;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its width, starting from the size
 * given in the layout and never going below the minimum size.
 */
public class AutoResizeTextView extends TextView {

	/**
	 * The text size from the layout, in pixels.
	 */
	private float maxTextSize;
	/**
	 * In pixels. Until setMinTextSize is called it equals maxTextSize, so the text does not shrink.
	 */
	private float minTextSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
		minTextSize = maxTextSize;
	}

	/**
	 * @param minTextSize the smallest text size, in pixels
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		resizeText(getWidth());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a change of width can change the fit, because height is never measured.
		if (w != oldw) {
			resizeText(w);
		}
	}

	/**
	 * Steps down one pixel at a time from maxTextSize. Does nothing before the view has a width
	 * (this also covers the calls made while the superclass constructor runs).
	 */
	private void resizeText(int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (available <= 0 || maxTextSize <= 0) {
			return;
		}
		String text = getText().toString();
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// Example: with maxTextSize 40 and minTextSize 30, text that first fits at 34 px stops
		// there. Text that never fits ends at exactly 30, because Math.max clamps the last step.
		while (size > minTextSize && paint.measureText(text) > available) {
			size = Math.max(minTextSize, size - 1);
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
