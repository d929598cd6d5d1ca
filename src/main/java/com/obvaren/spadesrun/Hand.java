/*
 * Shows one player's cards as a fixed-size view at one of four screen seats, and keeps them sorted
 * in four per-suit lists alongside the child views. Game events drive it: onPlayStart clears both,
 * onCardDealt and onCardPass sort cards into the lists, onTakeCards re-adds every card as a child
 * in that order, and onPlay removes one. Each change sets isChanged, and the next onLayout spreads
 * the user's own cards across the width, animated when the preferences ask for it.
 */
package com.obvaren.spadesrun;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obvaren.sourcandy.GameController;
import com.obvaren.spadesrun.listener.OnCardDealtListener;
import com.obvaren.spadesrun.listener.OnCardPassListener;
import com.obvaren.spadesrun.listener.OnPlayListener;
import com.obvaren.spadesrun.listener.OnPlayStartListener;
import com.obvaren.spadesrun.settings.Preferences;

import java.util.ArrayList;
import java.util.List;

public final class Hand extends ViewGroup implements ActionableHand, SpadesHand, OnPlayStartListener, OnCardDealtListener,
        OnPlayListener, OnCardPassListener {

    private static final String TAG = "Hand";

    /**
     * A quarter of the card height, used as each card's y inside the hand.
     */
    static final int OFFSET_Y = Card.HEIGHT_DP / 4;

    /**
     * The height adds OFFSET_Y so a card placed at y = OFFSET_Y still fits inside the view.
     */
    static final int DEFAULT_WIDTH = SpadesGame.DISPLAY_WIDTH, DEFAULT_HEIGHT = Card.HEIGHT_DP + OFFSET_Y;

    @NonNull
    private final Preferences preferences;

    /**
     * isCardsShowing lets onShowCards flip the cards only once per play and is reset by
     * onPlayStart; isChanged tells onLayout to reposition the cards.
     */
    private boolean isCardsShowing, isChanged;
    private final boolean isUserHand;
    private final byte position;

    /*
     * One list of cards per suit, each kept in order by onCardDealt.
     */
    @NonNull
    private final List<List<Card>> cards;

    /**
     * Binds the view into the game layout, then places it by seat: 0 above the top edge, 1 past
     * the right edge, 3 past the left edge, and 2 along the bottom. Any other seat gets layout
     * params with no rules.
     */
    Hand(@NonNull SpadesGame context, byte position, byte seat) {
        super(context);

        preferences = context.getPreferences();

        this.position = position;
        isUserHand = context.getUserPosition() == position;

        cards = new ArrayList<>(4);
        for (byte i = 0; i < 4; i ++)
            cards.add(new ArrayList<Card>());

        context.bindViewToGameLayout(this);

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        if (seat == 0) {
            layout.topMargin = -DEFAULT_HEIGHT;
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (seat == 1) {
            layout.leftMargin = SpadesGame.DISPLAY_WIDTH;
            layout.addRule(RelativeLayout.CENTER_VERTICAL);
        } else if (seat == 2) {
            layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (seat == 3) {
            layout.leftMargin = -DEFAULT_WIDTH;
            layout.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        setLayoutParams(layout);
    }

    /**
     * Detaches the card from any parent and inserts it as a child at index, resetting it to x = 0
     * and y = OFFSET_Y; onLayout later moves it to its final x.
     */
    @Override
    public void add(@NonNull Card card, byte index) {
        SpadesGame.removeFromParent(card);
        addView(card, index);

        card.setX(0);
        card.setY(OFFSET_Y);

        isChanged = true;
    }

    /*
     * index < 0: Count back from the last card in the given suit.
     */
    @Override
    @Nullable
    public Card getCard(byte suit, byte index) {
        Card mCard = null;

        if (!isEmpty(suit)) {
            int mSize = size(suit);
            // Example with 5 cards: index -2 becomes getCard(suit, 3), the second from last, and
            // -6 exceeds the size and gives null.
            if (index < 0) {
                if (Math.abs(index) <= mSize)
                    mCard = getCard(suit, (byte) (mSize + index));
            }
            else {
                if (index < mSize)
                    mCard = getSuit(suit).get(index);
            }
        }

        return mCard;
    }

    @Override
    public boolean onDestroy(@NonNull GameController game) {
        return false;
    }

    /**
     * Walks children from last to first, so where cards overlap, the one drawn on top wins; null
     * when no hit rectangle holds the point.
     */
    @Nullable
    Card getCardAt(int x, int y) {
        Card mCard;
        for (int i = getChildCount() - 1; i > -1; i--) {
            mCard = (Card) getChildAt(i);

            Rect rect = new Rect();
            mCard.getHitRect(rect);
            if (rect.contains(x, y)) {
                return mCard;
            }
        }

        return null;
    }

    /*
     * Attempting to get card from an empty suit throws an IllegalStateException.
     *
     * index < 0: Counting back from the last card in the suit.
     * Larger indexes wrap around the size of the suit.
     */
    @Override
    @NonNull
    public Card getCardSafely(byte suit, byte index) {
        if (isEmpty(suit))
            throw new IllegalStateException("Internal: Attempting to get card from an empty suit");

        // Example with 3 cards: index 7 gives 7 % 3 = 1, index -1 gives 2, and index -5 becomes -2
        // and then 1 through a second call.
        int mSize = size(suit);
        return index < 0 ? getCardSafely(suit, (byte) (mSize + index)) :
                getSuit(suit).get(index % mSize);
    }

    @Override
    @NonNull
    public List<Card> getSuit(byte suit) {
        return cards.get(suit);
    }

    @Override
    public boolean isEmpty(byte suit) {
        return size(suit) == 0;
    }

    /**
     * Ignores cards for other positions. The card goes before the first card it isGreater than, so
     * each suit list keeps the higher cards first; an empty list simply takes it.
     */
    @Override
    public void onCardDealt(byte position, @NonNull Card card) {
        if (position == this.position) {
            List<Card> list = getSuit(card.suit);
            int size = list.size();

            if (size > 0) {
                byte i = 0;
                while (i < size) {
                    if (card.isGreater(list.get(i)))
                        break;

                    i ++;
                }

                list.add(i, card);
            }
            else
                list.add(card);
        }
    }

    /**
     * A null card does nothing. A card from the partner, two positions round, is turned face up,
     * sorted in, and all children are re-added. A card this hand passed goes through onPlay to
     * leave the view and its list first.
     */
    @Override
    public void onCardPass(byte player, Card card, byte passType) {
        if (card != null) {
            byte partner = SpadesGame.getPosition(position + 2);

            if (partner == player) {
                card.showFront();
                onCardDealt(position, card);
                onTakeCards();

            } else if (player == position) {
                onPlay(card, position);
                onTakeCards();
            }
        }
    }

    /**
     * Runs only for the user hand after a change. Cards that fit side by side are centred;
     * otherwise they overlap at a shared interval. Example with width 600 and cards 100 wide: 4
     * cards start at (600 - 400) / 2 = 100, spaced 100 apart. 13 cards get interval 500 / 12 = 41,
     * and the last is pinned to 500 instead of 492, so rounding leaves no gap at the right end.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (isChanged && isUserHand) {
            int size = size(), startX = 0, interval = Card.WIDTH_DP;
            boolean fitAllCardsMode = false;
            byte tracker = -1;

            if (size * Card.WIDTH_DP < DEFAULT_WIDTH)
                startX = (DEFAULT_WIDTH - (size * Card.WIDTH_DP)) / 2;
            else {
                interval = (DEFAULT_WIDTH - Card.WIDTH_DP) / (size - 1);
                fitAllCardsMode = true;
            }

            // tracker counts across the suits in the same order onTakeCards adds the children,
            // giving each card its slot.
            for (byte i = 0; i < 4; i++) for (Card card : getSuit(i)) {
                tracker ++;

                int toX = startX + (fitAllCardsMode && tracker == size - 1
                        ? DEFAULT_WIDTH - Card.WIDTH_DP : (interval * tracker));

                if (toX != card.getX()) {
                    if (preferences.isMaxAnimations) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(card, "x", toX);
                        animator.setDuration(preferences.Speed(Preferences.HAND_ADJUSTMENT_SPEED));
                        animator.start();
                    } else
                        card.setX(toX);
                }
            }

            isChanged = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    /**
     * Acts only for this position: it drops the view and the list entry and, for the user hand,
     * turns every remaining card face up.
     */
    @Override
    public void onPlay(@NonNull Card card, byte position) {
        if (position == this.position) {
            removeView(card);
            cards.get(card.suit).remove(card);
            isChanged = true;
            if (isUserHand) {
                for (byte i = 0; i < 4; i++) for (Card mCard : getSuit(i))
                    mCard.showFront();
            }
        }
    }

    @Override
    public void onPlayStart() {
        isCardsShowing = false;
        removeAllViews();
        for (byte i = 0; i < 4; i ++)
            cards.get(i).clear();

        isChanged = true;
    }

    /**
     * With full animations, every face-down card flips together over the start-play delay less 50
     * ms; otherwise all cards are shown at once.
     */
    @Override
    public void onShowCards() {
        if (!isCardsShowing && isUserHand) {
            isCardsShowing = true;

            if (preferences.isMaxAnimations) {
                AnimatorSet set = new AnimatorSet();
                List<Animator> sets = new ArrayList<>();
                for (byte i = 0; i < 4; i++) for (Card card : getSuit(i)) {
                    if (!card.isFacedUp())
                        sets.add(SpadesGame.getCardFlipAnimator(card));
                }
                set.playTogether(sets);
                set.setDuration(preferences.Speed(Preferences.START_PLAY_DELAY) - 50);
                set.start();
            } else {
                for (byte i = 0; i < 4; i++) for (Card card : getSuit(i))
                    card.showFront();
            }
        }
    }

    /**
     * Re-adds every card in sorted suit order at indexes 0, 1, 2 and so on, so the child order,
     * and with it getCardAt's top card, follows the lists.
     */
    @Override
    public void onTakeCards() {
        byte tracker = 0;
        for (byte i = 0; i < 4; i++) for (Card card : getSuit(i))
            add(card, tracker ++);

        isChanged = true;
    }

    /**
     * Returning false marks this container as non-scrolling, so pressed state shows on touch
     * without delay.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public int size() {
        int size = 0;

        for (List<Card> list : cards)
            size += list.size();

        return size;
    }

    @Override
    public int size(byte suit) {
        return getSuit(suit).size();
    }

    /**
     * Joins each card's resourceIndex with ':' in suit order, for example "12:5:40", then strips
     * the leading colon; an empty hand gives "".
     */
    @Override
    public String toString() {
        String string = "";

        for (List<Card> list : cards) for (Card card : list)
            string += ":" + card.resourceIndex;

        return string.isEmpty() ? string : string.substring(1);
    }
}
