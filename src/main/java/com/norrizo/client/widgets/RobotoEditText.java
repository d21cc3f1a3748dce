/*
 * EditText whose two-argument setTypeface drops the style and applies the typeface exactly as
 * given, so a requested bold or italic style is never created from the passed typeface.
 */
package com.norrizo.client.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class RobotoEditText extends EditText {
    Context context;

    public RobotoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public RobotoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RobotoEditText(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf);
    }
}
