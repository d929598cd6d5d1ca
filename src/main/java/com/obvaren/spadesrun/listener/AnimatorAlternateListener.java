package com.obvaren.spadesrun.listener;

import android.animation.Animator;

/**
 * An animator listener whose four methods do nothing, so callers override only the ones they
 * need.
 */
public abstract class AnimatorAlternateListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
}
