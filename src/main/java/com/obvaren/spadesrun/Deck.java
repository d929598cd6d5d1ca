package com.obvaren.spadesrun;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obvaren.spadesrun.listener.OnPlayStartListener;
import com.obvaren.spadesrun.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The 52 cards in play, built for the deck style of the game's settings. Each suit keeps its
 * cards in value order, lowest first, and the pile holds the cards not yet drawn since the last
 * play start.
 */
public final class Deck implements OnPlayStartListener {

    /**
     * The face of each resource index. The 52 standard cards sit at suit * 13 + rank (rank 0 is
     * the 2, rank 12 the ace), moved up by one from 41 on. 41 is the card back, 53 the little
     * joker and 54 the big joker.
     */
    private static final int[] FACES = new int[] {
            R.drawable.card_0, R.drawable.card_1, R.drawable.card_2, R.drawable.card_3, R.drawable.card_4,
            R.drawable.card_5, R.drawable.card_6, R.drawable.card_7, R.drawable.card_8, R.drawable.card_9,
            R.drawable.card_10, R.drawable.card_11, R.drawable.card_12, R.drawable.card_13, R.drawable.card_14,
            R.drawable.card_15, R.drawable.card_16, R.drawable.card_17, R.drawable.card_18, R.drawable.card_19,
            R.drawable.card_20, R.drawable.card_21, R.drawable.card_22, R.drawable.card_23, R.drawable.card_24,
            R.drawable.card_25, R.drawable.card_26, R.drawable.card_27, R.drawable.card_28, R.drawable.card_29,
            R.drawable.card_30, R.drawable.card_31, R.drawable.card_32, R.drawable.card_33, R.drawable.card_34,
            R.drawable.card_35, R.drawable.card_36, R.drawable.card_37, R.drawable.card_38, R.drawable.card_39,
            R.drawable.card_40, R.drawable.card_41, R.drawable.card_42, R.drawable.card_43, R.drawable.card_44,
            R.drawable.card_45, R.drawable.card_46, R.drawable.card_47, R.drawable.card_48, R.drawable.card_49,
            R.drawable.card_50, R.drawable.card_51, R.drawable.card_52, R.drawable.card_53, R.drawable.card_54
    };
    static final byte CARD_BACK = 41;
    private static final byte LITTLE_JOKER = 53;
    private static final byte BIG_JOKER = 54;

    @NonNull
    private final SpadesGame game;

    /*
     * One list per suit, ordered by value, so a card's value is its index in its list.
     */
    @NonNull
    private final List<List<Card>> suits;

    /*
     * The cards by resource index. Cards the deck style leaves out stay null.
     */
    @NonNull
    private final Card[] cards = new Card[FACES.length];

    @NonNull
    private final List<Card> pile;

    Deck(@NonNull SpadesGame game) {
        this.game = game;

        suits = new ArrayList<>(4);
        for (byte i = 0; i < 4; i ++)
            suits.add(new ArrayList<Card>());
        pile = new ArrayList<>();

        // Every card is laid out at the card size when it is built, so the size is read first.
        Card.setSizeDP(game);
        setTrumps(game.getSettings());

        game.addOnPlayStartListener(this);
    }

    /**
     * The face drawable of a resource index. Index 41 gives the card back.
     */
    static int getFace(byte resourceIndex) {
        return FACES[resourceIndex];
    }

    /**
     * The resource index of a standard card. Index 41 is skipped, because it is the card back.
     */
    private static byte getResourceIndex(byte suit, byte rank) {
        int index = suit * 13 + rank;
        return (byte) (index < CARD_BACK ? index : index + 1);
    }

    private void addCard(byte resourceIndex, byte suit) {
        List<Card> list = suits.get(suit);
        // The card takes the next value of its suit, so cards must be added lowest first.
        Card card = new Card(game, resourceIndex, suit, (byte) list.size());
        list.add(card);
        cards[resourceIndex] = card;
    }

    /**
     * @return null if the card with this resource index is not in the current deck style.
     */
    @Nullable
    public Card getCard(byte resourceIndex) {
        return cards[resourceIndex];
    }

    /**
     * @param index the card's value in its suit, 0 being the lowest.
     */
    @NonNull
    public Card getCard(byte suit, byte index) {
        return suits.get(suit).get(index);
    }

    public int getSuitSize(byte suit) {
        return suits.get(suit).size();
    }

    @Override
    public void onPlayStart() {
        // Every card goes back into the pile, wherever it was.
        pile.clear();
        for (List<Card> list : suits)
            pile.addAll(list);
    }

    /**
     * Draws a card, at random, from the cards not drawn since the last play start.
     */
    @NonNull
    Card randomDraw() {
        return pile.remove(SpadesGame.random.nextInt(pile.size()));
    }

    /**
     * Builds the cards of the settings' deck style, all back in the pile.
     * <ul>
     * <li>ACES_HIGH: 13 cards in every suit, from the 2 up to the ace.</li>
     * <li>DEUCES_HIGH: the 2 of diamonds and then the 2 of spades become the two highest spades,
     * so spades hold 14 and diamonds 12.</li>
     * <li>JOKERS_HIGH: the little and then the big joker become the two highest spades, and the 2
     * of hearts and the 2 of clubs leave, so spades hold 15, hearts and clubs 12.</li>
     * </ul>
     */
    void setTrumps(@NonNull Settings settings) {
        final byte trumps = settings.trumps;

        for (List<Card> list : suits)
            list.clear();
        for (int i = 0; i < cards.length; i ++)
            cards[i] = null;

        for (byte suit = 0; suit < 4; suit ++) for (byte rank = 0; rank < 13; rank ++) {
            // The 2s that move up or leave are skipped in their own suit.
            if (rank == 0 && ((trumps == Settings.DEUCES_HIGH && (suit == 0 || suit == 3))
                    || (trumps == Settings.JOKERS_HIGH && (suit == 1 || suit == 2))))
                continue;

            addCard(getResourceIndex(suit, rank), suit);
        }

        if (trumps == Settings.DEUCES_HIGH) {
            addCard(getResourceIndex((byte) 3, (byte) 0), (byte) 0);
            addCard(getResourceIndex((byte) 0, (byte) 0), (byte) 0);
        } else if (trumps == Settings.JOKERS_HIGH) {
            addCard(LITTLE_JOKER, (byte) 0);
            addCard(BIG_JOKER, (byte) 0);
        }

        onPlayStart();
    }
}
