/*
 * Holds one trick: up to four cards indexed by seat, the lead seat, the seat that is winning, and
 * how many cards have been played. onSave writes this state to a SourMap. The restoring
 * constructor reads it back, takes each card from the game's deck by its saved resource index,
 * turns it face up and places it through the game again. add stores a card and moves
 * winningPosition when the current winner does not beat the new card.
 */
package com.obvaren.spadesrun;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obvaren.sourcandy.GameController;
import com.obvaren.sourcandy.OnSaveListener;
import com.obvaren.sourcandy.utils.SourMap;

public final class Book implements OnSaveListener {
    private static final String PREF_WINNING_POSITION =
            "com.obvaren.spadesrun.book.winningposition";
    private static final String PREF_LEAD_POSITION = "com.obvaren.spadesrun.book.leadposition";
    private static final String PREF_CARD_COUNT = "com.obvaren.spadesrun.book.cardcount";
    private static final String PREF_CARDS = "com.obvaren.spadesrun.book.cards";

    /**
     * Indexed by seat 0–3; a slot stays null until that seat plays.
     */
    @NonNull
    private final Card[] cards = new Card[4];
    public final byte leadPosition;
    private byte winningPosition;
    private byte cardCount;

    public Book(byte playPosition) {
        this(playPosition, null, null);
    }

    public Book(byte playPosition, @Nullable SourMap savedInstance,
                @Nullable SpadesGame trickingGame) {
        // Without both saved state and a game, this is a new trick: the lead seat is also the
        // winner, and the count is 0.
        if(savedInstance == null || trickingGame == null)
            leadPosition = winningPosition = playPosition;
        else {
            leadPosition = savedInstance.getByte(PREF_LEAD_POSITION, playPosition);
            winningPosition = savedInstance.getByte(PREF_WINNING_POSITION, playPosition);
            cardCount = savedInstance.getByte(PREF_CARD_COUNT, (byte) 0);
            final Deck deck = trickingGame.getDeck();
            // Walks cardCount seats from the lead, wrapping modulo 4: lead 3 and count 2 restore
            // seats 3 and 0.
            for(byte x = 0, position = leadPosition; x < this.cardCount; ++x,
                    position = (byte) (++position % 4)) {
                cards[position] = deck.getCard(
                        savedInstance.getByte(PREF_CARDS + position, (byte) -1));
                cards[position].showFront();
                trickingGame.placeCard(position, cards[position]);
            }
        }
    }


    @Override
    public void onSave(SourMap target) {
        target.put(PREF_LEAD_POSITION, leadPosition);
        target.put(PREF_CARD_COUNT, cardCount);
        target.put(PREF_WINNING_POSITION, winningPosition);
        Card card;
        for(byte x = 0; x < 4; ++x) {
            card = cards[x];
            // All four slots are written, with -1 for an empty seat; restore reads only cardCount
            // of them.
            target.put(PREF_CARDS + x, card == null ? (byte) -1 : card.resourceIndex);
        }
    }

    @Override
    public boolean onDestroy(@NonNull GameController controller) {
        return false;
    }

    @Nullable
    public Card getCard(int x) {
        return cards[x];
    }

    public byte getWinningPosition() {
        return winningPosition;
    }

    /**
     * The number of cards played during the life-cycle of this book.
     *
     * @return 0 if {@link com.obvaren.spadesrun.Book#add(Card, byte) add} hasn't been called.
     */
    public byte getCardsPlayed() {
        return cardCount;
    }

    @Nullable
    public Card getWinningCard() {
        return cards[winningPosition];
    }

    @Nullable
    public Card getLeadingCard() {
        return cards[leadPosition];
    }

    /**
     * Adds a card to this book. The first time this method is called, the card
     * placed will become the leading card and winning card.
     *
     * @see com.obvaren.spadesrun.Book#getCardsPlayed() getCardsPlayed
     */
    public void add(@NonNull Card card, byte position) {
        cards[position] = card;
        ++cardCount;
        // When the first card is added at the lead seat, it is compared with itself; isGreater
        // gives false, so it stays the winner. Example: a spade played against a winning heart is
        // not beaten, so the spade's seat wins.
        if(!getWinningCard().isGreater(card))
            winningPosition = position;
    }
}
