package com.norrizo.client.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norrizo.client.NorriZoApp;

/**
 * TextView that render the text using Roboto fonts, the font style (BOLD,ITALIC)
 * is taken from the xml definitions. You don't need to provide this as input,
 * just add the textStyle property and use the normal 'setTypeface' function when
 * setting the text field.
 */
public class RobotoTextView extends TextView {
    Context context;

    public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public RobotoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RobotoTextView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Outside the layout editor, the passed typeface is ignored and the style picks a bundled
     * Roboto asset. In the editor, the given typeface is used as is, without touching
     * NorriZoApp.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        if (!isInEditMode()) {
            // NORMAL maps to the Light weight, not Regular. Style values outside these four leave
            // the typeface unchanged.
            if (style == Typeface.NORMAL) {
                // A new Typeface is loaded from assets on every call; nothing is cached.
                super.setTypeface(Typeface.createFromAsset(NorriZoApp.app.getAssets(), "fonts/Roboto-Light.ttf"));
            } else if (style == Typeface.ITALIC) {
                super.setTypeface(Typeface.createFromAsset(NorriZoApp.app.getAssets(), "fonts/Roboto-LightItalic.ttf"));
            } else if (style == Typeface.BOLD) {
                super.setTypeface(Typeface.createFromAsset(NorriZoApp.app.getAssets(), "fonts/Roboto-Bold.ttf"));
            } else if (style == Typeface.BOLD_ITALIC) {
                super.setTypeface(Typeface.createFromAsset(NorriZoApp.app.getAssets(), "fonts/Roboto-BoldItalic.ttf"));
            }
        } else {
            super.setTypeface(tf);
        }
    }
}
