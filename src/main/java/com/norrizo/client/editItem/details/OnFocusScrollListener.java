package com.norrizo.client.editItem.details;

import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

/**
 * When its field gets the focus, scrolls the form so that the field is at the top of the scroll
 * view and stays visible above the soft keyboard.
 */
class OnFocusScrollListener implements View.OnFocusChangeListener {

    /**
     * Lets the soft keyboard open and the scroll view shrink before scrolling.
     */
    private static final int SCROLL_DELAY_MILLIS = 300;

    private final View field;
    private final ScrollView scrollView;

    OnFocusScrollListener(View field, ScrollView scrollView) {
        this.field = field;
        this.scrollView = scrollView;
    }

    /**
     * The view that took the focus may be a child of field (the text box inside a ComboBox), so
     * the position is taken from field itself.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, getTopInScrollView(field)), SCROLL_DELAY_MILLIS);
    }

    /**
     * Sums getTop() up the parents to the scroll view's content.
     */
    private int getTopInScrollView(View view) {
        int top = view.getTop();
        ViewParent parent = view.getParent();
        while (parent instanceof View && parent != scrollView) {
            top += ((View) parent).getTop();
            parent = parent.getParent();
        }
        return top;
    }
}
