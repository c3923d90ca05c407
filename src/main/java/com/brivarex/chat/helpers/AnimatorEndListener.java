/*
 * Fills in Animator.AnimatorListener with empty start, cancel and repeat callbacks. Subclasses
 * then write only onAnimationEnd, which Animator also calls after a cancel, so a cancelled
 * animation still reaches them.
 */
package com.brivarex.chat.helpers;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener for callers that only act when the animation ends: they override
 * onAnimationEnd, the other callbacks do nothing.
 */
public abstract class AnimatorEndListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public abstract void onAnimationEnd(Animator animation);
}
