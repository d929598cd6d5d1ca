/*
 * A card view that wraps one ImageView face at a fixed size taken from resources by setSizeDP; the
 * constructor, onLayout and onMeasure all use those static sizes. It tracks whether the card is
 * face up and whether a cover is shown, which dims the face over a background. A cover asked for
 * while the card is face down is deferred until showFront. isGreater ranks cards with suit 0
 * trumping, and equals matches on suit and value.
 */
package com.obvaren.spadesrun;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.ImageView;

public class Card extends ViewGroup {

    /**
     * Shared by all cards; getDimension returns pixels, truncated here to short.
     */
    static short HEIGHT_DP, WIDTH_DP;

    private final ImageView face;
    private boolean isFaceLaidOut, isCoverWaitingForShow, isCovered, isFacedUp;
    public final byte suit, value;
    /**
     * Index that Deck.getFace turns into the face image; Book saves it to restore cards.
     */
    final byte resourceIndex;


    public Card(Context context, byte resourceIndex, byte suit, byte value) {
        super(context);
        this.value = value;
        this.suit = suit;
        face = new ImageView(context);
        this.resourceIndex = resourceIndex;
        addView(face);
        // Laid out at once so the card has its size before any parent lays it out.
        layout(0, 0, WIDTH_DP, HEIGHT_DP);
        showFront();
    }

    static void setSizeDP(@NonNull Context context) {
        WIDTH_DP = (short) context.getResources().getDimension(R.dimen.game_activity_card_width);
        HEIGHT_DP = (short) context.getResources().getDimension(R.dimen.game_activity_card_height);
    }

    @Override
    public boolean equals(@Nullable Object object) {
        boolean isEqual = false;
        // Two Cards are equal by suit and value, whatever their view state; other objects fall
        // back to the superclass equals.
        if(object != null) {
            if(object instanceof Card) {
                final Card otherCard = (Card) object;
                if(otherCard.value == this.value && isSuit(otherCard.suit))
                    isEqual = true;
            } else
                isEqual = super.equals(object);
        }
        return isEqual;
    }

    void flip() {
        if(isFacedUp)
            showBack();
        else
            showFront();
    }

    /**
     * Below API 18 the hit rect is computed from the view's current position.
     */
    @Override
    public void getHitRect(Rect ioRect) {
        // Below API 18 the rect is built from getX and getY, which include translation, so moved
        // cards are hit where they are drawn.
        if(Build.VERSION.SDK_INT < 18) {
            ioRect.left = (int) getX();
            ioRect.top = (int) getY();
            ioRect.right = ioRect.left + getWidth();
            ioRect.bottom = ioRect.top + getHeight();
        } else
            super.getHitRect(ioRect);
    }

    boolean isFacedUp() {
        return isFacedUp;
    }

    public boolean isGreater(@Nullable Card otherCard, boolean paintWins) {
        // Rules: a null other card loses. In the same suit, only a strictly higher value wins. If
        // either card is a spade, this card wins only if it is the spade. Between two other suits
        // this card wins unless paintWins is set and its value is not higher: a 5 of hearts
        // against a 9 of clubs is greater with paintWins false and not greater with it true.
        boolean isGreater = true;
        if(otherCard != null) {
            if(this.isSuit(otherCard)) {
                if(this.value <= otherCard.value)
                    isGreater = false;
            } else if(this.isSuit((byte) 0) || otherCard.isSuit((byte) 0)) {
                // Spades (suit 0) trump every other suit
                isGreater = this.isSuit((byte) 0);
            } else if(paintWins && this.value <= otherCard.value)
                isGreater = false;
        }
        return isGreater;
    }

    public boolean isGreater(@Nullable Card otherCard) {
        return isGreater(otherCard, false);
    }

    public boolean isSuit(byte testSuit) {
        return suit == testSuit;
    }

    public boolean isSuit(@Nullable Card otherCard) {
        return otherCard != null && isSuit(otherCard.suit);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The face is laid out only once, at the fixed card size; later layout passes skip it.
        if(!isFaceLaidOut) {
            face.layout(0, 0, WIDTH_DP, HEIGHT_DP);
            isFaceLaidOut = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(WIDTH_DP, HEIGHT_DP);
    }

    private void removeCover() {
        setBackgroundResource(0);
        face.setAlpha(1f);
        isCovered = false;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /**
     * Sets the resource image of this image to face down.
     */
    void showBack() {
        if(isFacedUp) {
            if(isCovered)
                removeCover();
            face.setImageResource(Deck.getFace(Deck.CARD_BACK));
            isFacedUp = false;
        }
    }

    void showCover() {
        // A face-down card only records the request; showFront applies it when the card turns
        // over.
        if(!isCovered)
            if(!isFacedUp)
                isCoverWaitingForShow = true;
            else {
                setBackgroundResource(R.drawable.card_background);
                face.setAlpha(0.6f);
                isCovered = true;
                isCoverWaitingForShow = false;
            }
    }

    /**
     * Sets the resource image of this image to the appropriate face.
     */
    void showFront() {
        // The cover is removed before the image changes, then applied again if one was pending.
        if(isCovered)
            removeCover();
        if(!isFacedUp) {
            face.setImageResource(Deck.getFace(resourceIndex));
            isFacedUp = true;
        }
        if(isCoverWaitingForShow)
            showCover();
    }

    @Override
    public String toString() {
        String suit;
        // Suit numbers map to names: 0 spades, 1 hearts, 2 clubs, 3 diamonds.
        if(this.suit == 0)
            suit = "Spades";
        else if(this.suit == 3)
            suit = "Diamonds";
        else if(this.suit == 2)
            suit = "Clubs";
        else if(this.suit == 1)
            suit = "Hearts";
        else
            suit = "Unknown Suit";

        return value + " of " + suit;
    }
}
