package com.norrizo.client.splash;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Animations of the splash screens.
 */
class AnimatorHelper {

    private static final int LOGO_MOVE_DURATION = 800;
    private static final int REVEAL_DURATION = 600;

    /**
     * Continues the splash animation into a screen: the screen's logo starts where the splash logo
     * was (logoTopY, the top of the splash logo in window coordinates) and slides to its own
     * place, then the given views fade in. spaceVerticalView, the space above the logo, is left as
     * laid out: it already sets the logo's final place.
     */
    static void animateLogo(final ImageView logo, final View spaceVerticalView, final View[] viewsToReveal, final int logoTopY) {
        if (viewsToReveal != null) {
            for (View view : viewsToReveal) {
                if (view != null)
                    view.setAlpha(0f);
            }
        }

        // The logo's own place is known only after layout.
        logo.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                logo.getLocationInWindow(location);

                ObjectAnimator move = ObjectAnimator.ofFloat(logo, "translationY", logoTopY - location[1], 0f);
                move.setDuration(LOGO_MOVE_DURATION);

                ArrayList<Animator> reveals = new ArrayList<Animator>();
                if (viewsToReveal != null) {
                    for (View view : viewsToReveal) {
                        if (view != null)
                            reveals.add(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(REVEAL_DURATION));
                    }
                }
                AnimatorSet reveal = new AnimatorSet();
                reveal.playTogether(reveals);

                AnimatorSet all = new AnimatorSet();
                all.playSequentially(move, reveal);
                all.start();
            }
        });
    }
}
