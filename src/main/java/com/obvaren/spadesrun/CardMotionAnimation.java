/*
 * Slides a card in a straight line to a fixed target. onStart records the card's position when the
 * animation begins, and frame moves it by that fraction of the distance.
 */
package com.obvaren.spadesrun;

import com.obvaren.sourcandy.utils.Animation;
import com.obvaren.sourcandy.utils.AnimationListener;

abstract class CardMotionAnimation extends Animation implements AnimationListener {
    private final Card card;
    private final float toX, toY;
    private float distanceX, distanceY, startX, startY;


    CardMotionAnimation(Card card, float toX, float toY) {
        this.card = card;
        this.toX = toX;
        this.toY = toY;
        animationListener = this;
    }

    @Override
    public void frame(double frameFractionComplete) {
        card.setX((float) (startX + (frameFractionComplete * distanceX)));
        card.setY((float)(startY + (frameFractionComplete * distanceY)));
    }

    @Override
    public final void onRepeat(Animation animation) {
    }

    @Override
    public void onStart(Animation animation) {
        // Example: a card at x 100 heading to 300 gets distance 200, so frame 0.25 puts it at 150.
        startX = card.getX();
        startY = card.getY();
        distanceX = toX - startX;
        distanceY = toY - startY;
    }
}
