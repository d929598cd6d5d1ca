/*
 * Defines per-suit access to a player's cards: lookup by suit and index, whole-suit lists,
 * emptiness checks and sizes. Index 0 is the highest card.
 */
package com.obvaren.spadesrun;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public interface SpadesHand {
    byte HIGHEST = 0;
    byte SECOND_HIGHEST = 1;

    Byte HIGHER_CARD = (byte) (HIGHEST - 1);
    byte LOWER_CARD = 1;

    /**
     * HIGHER_CARD is 0 - 1 = -1, so LOWEST is -1 + 0 = -1.
     */
    Byte LOWEST = (byte) (HIGHER_CARD + HIGHEST);

    @Nullable Card getCard(byte suit, byte index);

    @NonNull Card getCardSafely(byte suit, byte index);

    boolean isEmpty(byte suit);

    @NonNull List<Card> getSuit(byte suit);

    int size(byte suit);

    int size();
}
