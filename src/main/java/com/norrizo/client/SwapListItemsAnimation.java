/*
 * Swaps two adjacent list rows on screen by sliding each over the other's place for 300 ms at
 * constant speed: the upper row moves down by the lower row's height and the lower row moves up by
 * the upper row's height. Only the lower animation carries the listener, so its end signals that
 * the swap is done.
 */
package com.norrizo.client;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class SwapListItemsAnimation {

    View mUpperItem;
    View mLowerItem;
    Animation lowerAnimation;
    Animation upperAnimation;
    Animation.AnimationListener mAnimationListener;

    public SwapListItemsAnimation(View mUpperItem, View mLowerItem) {
        super();

        this.mUpperItem = mUpperItem;
        this.mLowerItem = mLowerItem;

        // Heights are read now, so the views must already be laid out. Example: upper 80 px and
        // lower 120 px move the lower row up 80 and the upper row down 120.
        int upperItemAnimationOffset = mUpperItem != null ? mUpperItem.getHeight() * -1 : 0;
        int lowerItemAnimationOffset = mLowerItem != null ? mLowerItem.getHeight() : 0;

        lowerAnimation = new TranslateAnimation(0, 0, 0, upperItemAnimationOffset);
        lowerAnimation.setDuration(300);
        lowerAnimation.setInterpolator(new LinearInterpolator());


        upperAnimation = new TranslateAnimation(0, 0, 0, lowerItemAnimationOffset);
        upperAnimation.setDuration(300);
        upperAnimation.setInterpolator(new LinearInterpolator());

    }


    public SwapListItemsAnimation setAnimationListener(Animation.AnimationListener listener) {

        lowerAnimation.setAnimationListener(listener);
        mAnimationListener = listener;

        return this;
    }

    public SwapListItemsAnimation animate() {
        // With either row null nothing moves, and the listener is told at once that the swap
        // ended; this path needs setAnimationListener called first.
        if (mLowerItem == null || mUpperItem == null) {
            mAnimationListener.onAnimationEnd(lowerAnimation);
            return this;
        }

        mUpperItem.startAnimation(upperAnimation);
        mLowerItem.startAnimation(lowerAnimation);
        return this;
    }
}
