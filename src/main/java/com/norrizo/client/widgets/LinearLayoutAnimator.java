/*
 * LinearLayout that shifts itself sideways by a fraction of its own width; for example, -1 places
 * it one full width to the left.
 */
package com.norrizo.client.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class LinearLayoutAnimator extends LinearLayout {

    public LinearLayoutAnimator(Context context) {
        super(context);
    }

    public LinearLayoutAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutAnimator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    // Horizontal translation as a fraction of the view's width
    private float xFraction = 0;
    /**
     * Before layout the width is 0, so the fraction is only stored, and a pre-draw listener
     * applies it later. The listener removes itself and calls back in with the latest stored
     * value, and the null check keeps repeated early calls from adding more than one listener.
     * With a width of 400, a fraction of 0.25 gives translationX 100.
     */
    public void setXFraction(float xFraction) {
        this.xFraction = xFraction;

        if (getWidth() == 0) {
            if (preDrawListener == null) {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setXFraction(LinearLayoutAnimator.this.xFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }

            return;
        }

        float translationX = getWidth() * xFraction;
        setTranslationX(translationX);
    }

    public float getXFraction() {
        return this.xFraction;
    }

}
