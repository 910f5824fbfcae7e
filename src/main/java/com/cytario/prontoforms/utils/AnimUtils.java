package com.cytario.prontoforms.utils;

import android.view.animation.Animation;

/**
 * Animation helpers.
 */
public final class AnimUtils {

    private AnimUtils() {
    }

    /**
     * Animation.AnimationListener with empty methods, so subclasses override only what they need.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
