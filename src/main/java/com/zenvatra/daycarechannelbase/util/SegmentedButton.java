/*
 * Draws a radio button entirely by hand as one segment of a joined row: a fill in segment_color
 * with rounded left corners (style 0), rounded right corners (style 2) or square corners (any
 * other value). When unchecked, a white inset leaves a border strokeWidth thick and the text is
 * drawn in segment_color; when checked the fill stays solid and the text is white. Radius, stroke
 * and style are set only by the attrs constructor, not in edit mode; the other two constructors
 * leave them 0.
 */
package com.zenvatra.daycarechannelbase.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;

import com.zenvatra.dcetoiledunord.R;

/**
 * Button (with half-rounded corners) that looks like a connected segment of N buttons.
 * The segment style decides whether the left edge, the right edge or neither is rounded.
 *
 */
public class SegmentedButton extends RadioButton {

    private int segmentStyle;
    private float cornerRadius;
    private float strokeWidth;

    public SegmentedButton(Context context) {
        super(context);
    }

    public SegmentedButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            // 10dp and 2dp are converted to pixels for this screen, e.g. at density 2.0 the radius
            // is 20px and the stroke 4px.
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());

            // get segmented border style
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SegmentedButton);
            // When the attribute is unset the default 0 gives a left-rounded button.
            segmentStyle = arr.getInt(R.styleable.SegmentedButton_segmentStyle, 0);
            arr.recycle();

            // Turns on onDraw calls for this view.
            this.setWillNotDraw(false);
        }
    }

    public SegmentedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalidating before the caller's listener runs makes the button repaint for its
                // new checked state.
                invalidate();
                l.onClick(v);
            }
        });
    }

    @Override
    public void onDraw(Canvas canvas) {

        // super.onDraw is not called, so only what is painted below appears; the stock radio
        // circle and text are not drawn.
        String buttonText = getText().toString();

        // Text Paint
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getTextSize());
        textPaint.setTextAlign(Paint.Align.CENTER);

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.segment_color));

        Paint paintWhite = new Paint();
        paintWhite.setColor(Color.WHITE);

        if (segmentStyle == 0) {
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, paint);
            // Painting a square rectangle from cornerRadius to the right edge covers the
            // right-hand rounded corners, leaving only the left ones round; e.g. width 100 and
            // radius 10 cover x 10 to 100.
            canvas.drawRect(new RectF(cornerRadius, 0, getWidth(), getHeight()), paint);
        } else if (segmentStyle == 2) {
            canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, paint);
            // Mirror of style 0: the square part spans from 0 to width minus radius, leaving only
            // the right corners round.
            canvas.drawRect(new RectF(0, 0, getWidth() - cornerRadius, getHeight()), paint);
        } else {
            canvas.drawRect(new RectF(0, 0, getWidth(), getHeight()), paint);
        }

        if (!isChecked()) {
            if (segmentStyle == 0) {
                canvas.drawRoundRect(new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth), cornerRadius, cornerRadius, paintWhite);
                // The white area stops half a stroke short of the right edge, so each shared edge
                // gets a half-width border and two adjoining segments together show one full
                // stroke.
                canvas.drawRect(new RectF(cornerRadius + strokeWidth, strokeWidth, getWidth() - (strokeWidth / 2), getHeight() - strokeWidth), paintWhite);
            } else if (segmentStyle == 2) {
                canvas.drawRoundRect(new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth), cornerRadius, cornerRadius, paintWhite);
                canvas.drawRect(new RectF(strokeWidth / 2, strokeWidth, getWidth() - strokeWidth - cornerRadius, getHeight() - strokeWidth), paintWhite);
            } else {
                canvas.drawRect(new RectF(strokeWidth / 2, strokeWidth, getWidth() - (strokeWidth / 2), getHeight() - strokeWidth), paintWhite);
            }
            textPaint.setColor(getResources().getColor(R.color.segment_color));
        } else {
            textPaint.setColor(Color.WHITE);
        }

        // Align.CENTER centers the text on x; placing the baseline at two thirds of the height
        // puts it roughly in the middle vertically.
        canvas.drawText(buttonText, getWidth() / 2, (getHeight() * 2 / 3), textPaint);
    }
}
