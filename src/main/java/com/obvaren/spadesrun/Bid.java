package com.obvaren.spadesrun;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A bid of books plus possibles. Zero books is nil, and blind matters only for nil.
 */
public class Bid {
    public static final byte NIL = 0;
    /**
     * Named values for the boolean arguments of toString and the constructor.
     */
    static final boolean LONG = false, SHORT = true, BLIND = true, NO_POSSIBLES = false;
    public static final boolean USE_POSSIBLES = true, NO_BLIND = false;
    static String STR_NIL, STR_BLIND_NIL, STR_SHORT_BLIND_NIL;

    public final byte books, possibles;
    final boolean isBlind;

    public Bid(byte books, byte possibles, boolean isBlind) {
        this.books = books;
        this.possibles = possibles;
        this.isBlind = isBlind;
    }

    /**
     * A bid constructed from a byte array. This array has a format specific to
     * the {@link com.obvaren.spadesrun.Bid Bid} class.
     */
    public Bid(@NonNull byte[] savedArray) {
        // Expects the three-byte layout from toArray. Only a third byte of exactly 1 is blind.
        this(savedArray[0], savedArray[1], savedArray[2] == 1);
    }

    /**
     * Tests whether a bid is considered "Blind Nil."
     */
    public static boolean IsBlindNil(@Nullable Bid bid) {
        return Bid.IsNil(bid)
                && bid.isBlind;
    }

    /**
     * Tests whether a bid is considered "Nil."
     */
    public static boolean IsNil(@Nullable Bid bid) {
        return bid != null
                && bid.books == NIL;
    }

    /**
     * Returns a byte array that contains all information in the
     * <code>Bid</code> object. The first byte will contain the value in
     * {@link com.obvaren.spadesrun.Bid#books books} and the second
     * {@link com.obvaren.spadesrun.Bid#possibles possibles}. The third byte
     * will contain a 0b00 for <i>false</i> and a 0b01 for <i>true</i> result of
     * {@link com.obvaren.spadesrun.Bid#isBlind isBlind}.
     */
    @NonNull
    public byte[] toArray() {
        return new byte[]{this.books, this.possibles, (byte) (this.isBlind ? 0b01 : 0b00)};
    }

    @NonNull
    String toString(boolean includePossibles, @NonNull String format, boolean shorten) {

        String str;
        // Blind nil ignores the format and possibles. Otherwise books 4, possibles 2 with
        // possibles included and format "%s" gives "4/2".
        if(Bid.IsBlindNil(this))
            str = shorten ? STR_SHORT_BLIND_NIL : STR_BLIND_NIL;
        else {
            str = Bid.IsNil(this) ? STR_NIL : String.format(format, books);
            if(includePossibles)
                str = str.concat("/" + possibles);
        }
        return str;
    }

    @Override
    @NonNull
    public String toString() {
        return toString(NO_POSSIBLES, "%s", SHORT);
    }
}
