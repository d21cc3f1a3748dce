/*
 * RadioButton that draws itself as one segment of a segmented bar. A checked segment has a blue
 * fill and white text, an unchecked one a white fill and light-gray text, and both get a thin
 * black border. onSizeChanged stores the horizontal center that onDraw uses for the label.
 */
package com.norrizo.client.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.norrizo.client.R;

/**
 * Segmented control widget, toggling between options.
 */
public class SegmentedControlWidget extends RadioButton {

    /**
     * Horizontal center of the view, set from the width in onSizeChanged; a width of 200 gives
     * 100. It stays 0 until the first size change.
     */
    private float mX;

    public SegmentedControlWidget(Context context) {
        super(context);
    }

    public SegmentedControlWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public SegmentedControlWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * super.onDraw is not called, so the standard radio circle and text are not drawn; this method
     * paints everything itself.
     */
    @Override
    public void onDraw(Canvas canvas) {
        String text = getText().toString();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Measured before the text size is set, so it uses the Paint's default size, and the
        // baseline offset does not change with getTextSize().
        float xWidth = paint.measureText("x");

        paint.setTextSize(getTextSize());
        paint.setTextAlign(Paint.Align.CENTER);

        float y;
        GradientDrawable gradientDrawable;
        if (isChecked()) {
            // set the drawable, and paint the canvas
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getContext().getResources().getColor(R.color.blue_01), getContext().getResources().getColor(R.color.blue_01)});

            gradientDrawable.setBounds(0, 0, getWidth(), getHeight());
            gradientDrawable.draw(canvas);

            paint.setColor(Color.WHITE);
        } else {
            // set the drawable, and paint the canvas
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{getContext().getResources().getColor(R.color.white), getContext().getResources().getColor(R.color.white)});

            gradientDrawable.setBounds(0, 0, getWidth(), getHeight());
            gradientDrawable.draw(canvas);

            paint.setColor(Color.LTGRAY);
        }

        // Integer division truncates: with a height of 41, the baseline is at 20 + xWidth + 5.
        y = (getHeight() / 2) + xWidth + 5;
        // With the CENTER alignment set above, mX is the middle of the label rather than its left
        // edge.
        canvas.drawText(text, mX, y, paint);

        Paint newPaint = new Paint();
        newPaint.setColor(Color.BLACK);
        newPaint.setStyle(Paint.Style.STROKE);
        // The stroke style draws only the outline, at the default width, which gives each segment
        // its border.
        canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), newPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mX = (w * 0.5f);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        refreshDrawableState();
    }

}
