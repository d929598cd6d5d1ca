/*
 * Describes one predicted trick: a strength tier from WEAKEST (0) to STRONGEST (4), a cost, a
 * suit, and a card value where -1 marks no particular card. A trick is flagged as a book or as a
 * possible, and each setter clears the other flag. toArray and the byte-array constructor carry it
 * through saved state as six bytes.
 */
package com.obvaren.spadesrun.ai;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvaren.spadesrun.Card;

final class Trick {
    static final byte WEAKEST = 0;
    static final byte WEAK = 1;
    static final byte MEDIUM = 2;
    static final byte STRONG = 3;
    static final byte STRONGEST = 4;
    private static final String TAG = "Trick";
    final byte strength;
    final byte cost;
    private final byte suit;
    /**
     * Boxed, so IsCutTrick and IsSpadeBook unbox it when comparing against -1.
     */
    private final Byte value;
    private boolean isPossible;
    private boolean isBook;

    private Trick(byte strength, byte cost, byte suit, byte value) {
        this.cost = cost;
        this.suit = suit;
        this.value = value;
        // Strengths above STRONGEST are clamped to it and logged; negative strengths pass through
        // here and are rejected later by TrickCounter.add.
        if (strength > STRONGEST) {
            this.strength = STRONGEST;
            Log.w(TAG, "Trick is too strong " + toString());
        } else {
            this.strength = strength;
        }
    }

    Trick(byte strength, byte cost, @NonNull Card card) {
        this(strength, cost, card.suit, card.value);
    }

    Trick(byte strength, byte cost, byte suit) {
        // Suit-only trick stored with -1 as its value, which IsCutTrick counts as a cut for any
        // suit other than 0.
        this(strength, cost, suit, (byte) -1);
    }

    /**
     * Layout is cost, suit, value, strength, possible flag, book flag, as toArray writes it; each
     * flag is true only when its byte is exactly 1.
     */
    Trick(@NonNull byte[] in) {
        this(in[3], in[0], in[1], in[2]);
        isPossible = in[4] == 1;
        isBook = in[5] == 1;
    }

    static boolean IsABook(@Nullable Trick trick) {
        return trick != null && trick.isBook;
    }

    static boolean IsAPossible(@Nullable Trick trick) {
        return trick != null && trick.isPossible;
    }

    static boolean IsCutTrick(@Nullable Trick trick) {
        return trick != null && trick.suit != 0 && trick.value == (byte) -1;
    }

    /**
     * Suit 0 or no card value both qualify, so every cut trick is also a spade book; getSpadesLeft
     * must test IsCutTrick first for its cut branch to be reached.
     */
    static boolean IsSpadeBook(@Nullable Trick trick) {
        return trick != null && (trick.suit == 0 || trick.value == (byte) -1);
    }

    void setAsBook() {
        isBook = true;
        isPossible = false;
    }

    void setAsPossible() {
        isBook = false;
        isPossible = true;
    }

    @NonNull
    byte[] toArray() {
        return new byte[]{cost, suit, value, strength, (byte) (isPossible ? 1 : 0), (byte) (!isBook ? 0 : 1)};
    }

    @Override
    public String toString() {
        return String.format("Strength: %s Cost: %s Suit: %s Value: %s IsBook: %s IsPossible: %s", strength, cost, suit, value, isBook, isPossible);
    }
}
