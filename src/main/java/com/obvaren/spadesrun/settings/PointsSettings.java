/*
 * Holds the scoring rules for a points game on top of the shared base settings. Each value is read
 * from SharedPreferences with a resource default, and when a SourMap is given its entries override
 * those values, so a saved game keeps its own rules. The same fields round-trip through an 18-byte
 * array (5 base bytes plus 13 scoring bytes) via toByteArray and the byte-array constructor, and
 * through a SourMap via onSave. getBagPenalty and getSetPenalty turn the stored penalty codes into
 * a score change for a bid.
 */
package com.obvaren.spadesrun.settings;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.obvaren.sourcandy.utils.SourMap;
import com.obvaren.spadesrun.R;

public class PointsSettings extends Settings {
    /**
     * Values stored in cardPassing.
     */
    public static final byte PASS_ONE_CARD_ALL_NILS = 1;
    public static final byte PASS_ONE_CARD_BLIND_NILS = 2;
    /**
     * Penalty codes for setPenalty and bagPenalty, read by getPenalty together with FIFTY_POINTS
     * (3) and HUNDRED_POINTS (4) from Settings.
     */
    public static final byte MINUS_BID = 1;
    public static final byte MINUS_BID_X2 = 2;
    public static final byte BOARD = 4;

    public final boolean isFirstHandBiddingOn;
    public final boolean isPossiblesOn;
    public final boolean isBoardOn;
    public final byte cardPassing;
    public final int pointsForNil;
    public final int bagScoring;
    public final int setPenalty;
    public final int bagPenalty;
    public final int setLimit;
    public final int bagLimit;
    /**
     * Serialized as a count of 250s, so only a multiple of 250 up to 31750 survives toByteArray
     * unchanged.
     */
    public final int winningPoints;
    public final int handLimit;
    public final int blindNilAvailability;

    public PointsSettings(Resources resources, SharedPreferences settings) {
        this(resources, settings, null);
    }

    /**
     * Preference values are read first in every case, so they serve as the fallback for each key
     * the map lacks.
     */
    public PointsSettings(Resources resources, SharedPreferences settings, SourMap map) {
        super(resources, settings, map);

        boolean isPossiblesOn = settings.getBoolean(resources.getString(R.string.key_possible_bids), resources.getBoolean(R.bool.default_possible_bids));
        int handLimit = settings.getInt(resources.getString(R.string.key_hand_limit), resources.getInteger(R.integer.default_hand_limit));
        int setLimit = settings.getInt(resources.getString(R.string.key_set_limit), resources.getInteger(R.integer.default_set_limit));
        int bagLimit = settings.getInt(resources.getString(R.string.key_bag_limit), resources.getInteger(R.integer.default_bag_limit));
        int winningPoints = settings.getInt(resources.getString(R.string.key_winning_points), resources.getInteger(R.integer.default_winning_points));
        // The stored preference only counts when team play is on; otherwise board starts off.
        boolean isBoardOn = this.isTeamsOn && settings.getBoolean(resources.getString(R.string.key_min_bid), resources.getBoolean(R.bool.default_min_bid));
        int pointsForNil = settings.getInt(resources.getString(R.string.key_points_for_nil), resources.getInteger(R.integer.default_points_for_nil));
        boolean isFirstHandBiddingOn = settings.getBoolean(resources.getString(R.string.key_firsthand_bids), resources.getBoolean(R.bool.default_firsthand_bids));
        // Narrowed to a byte to match the array layout, so stored values outside -128..127 wrap.
        byte cardPassing = (byte) settings.getInt(resources.getString(R.string.key_card_passing), resources.getInteger(R.integer.default_card_passing));
        int bagScoring = settings.getInt(resources.getString(R.string.key_bag_scoring), resources.getInteger(R.integer.default_bag_scoring));
        int blindNilAvailability = settings.getInt(resources.getString(R.string.key_blind_nil_availability), resources.getInteger(R.integer.default_blind_nil_availability));
        int setPenalty = settings.getInt(resources.getString(R.string.key_set_penalty), resources.getInteger(R.integer.default_set_penalty));
        int bagPenalty = settings.getInt(resources.getString(R.string.key_bag_penalty), resources.getInteger(R.integer.default_bag_penalty));

        if (map == null) {
            this.isFirstHandBiddingOn = isFirstHandBiddingOn;
            this.isPossiblesOn = isPossiblesOn;
            this.isBoardOn = isBoardOn;
            this.cardPassing = cardPassing;
            this.pointsForNil = pointsForNil;
            this.bagScoring = bagScoring;
            this.setPenalty = setPenalty;
            this.bagPenalty = bagPenalty;
            this.setLimit = setLimit;
            this.bagLimit = bagLimit;
            this.winningPoints = winningPoints;
            this.handLimit = handLimit;
            this.blindNilAvailability = blindNilAvailability;
        } else {

            // The map uses the same resource keys that onSave writes, so a saved map restores
            // every field.
            this.isFirstHandBiddingOn = map.getBoolean(resources.getString(R.string.key_firsthand_bids), isFirstHandBiddingOn);
            this.isPossiblesOn = map.getBoolean(resources.getString(R.string.key_possible_bids), isPossiblesOn);
            this.isBoardOn = map.getBoolean(resources.getString(R.string.key_min_bid), isBoardOn);
            this.cardPassing = map.getByte(resources.getString(R.string.key_card_passing), cardPassing);
            this.pointsForNil = map.getInt(resources.getString(R.string.key_points_for_nil), pointsForNil);
            this.bagScoring = map.getInt(resources.getString(R.string.key_bag_scoring), bagScoring);
            this.setPenalty = map.getInt(resources.getString(R.string.key_set_penalty), setPenalty);
            this.bagPenalty = map.getInt(resources.getString(R.string.key_bag_penalty), bagPenalty);
            this.setLimit = map.getInt(resources.getString(R.string.key_set_limit), setLimit);
            this.bagLimit = map.getInt(resources.getString(R.string.key_bag_limit), bagLimit);
            this.winningPoints = map.getInt(resources.getString(R.string.key_winning_points), winningPoints);
            this.handLimit = map.getInt(resources.getString(R.string.key_hand_limit), handLimit);
            this.blindNilAvailability = map.getInt(resources.getString(R.string.key_blind_nil_availability), blindNilAvailability);
        }
    }

    /**
     * 18 bytes: 5 for the base block plus one byte for each of the 13 scoring fields, in the order
     * toByteArray writes them.
     */
    public static byte getSize() {
        int size = 13;
        return (byte) (Settings.getSize() + size);
    }

    /**
     * Expects the layout toByteArray produces, or the old one, which is 17 bytes (4 + 18 - 5) and
     * is read from offset 4.
     */
    public PointsSettings(Resources resources, byte[] settingsInfo) {
        super(resources, settingsInfo, getSize());

        int start;

        // The offset depends only on the array length. A 4-byte base block plus the 13 point
        // bytes means the old layout; any other length means a 5-byte base block.
        if (settingsInfo.length == Settings.oldSize() + getSize() - Settings.getSize()) {
            //old stuff
            start = Settings.oldSize();
        } else {
            //new stuff
            start = Settings.getSize();
        }

        isFirstHandBiddingOn = settingsInfo[start] == 1;
        isPossiblesOn = settingsInfo[start + 1] == 1;
        isBoardOn = settingsInfo[start + 2] == 1;
        cardPassing = settingsInfo[start + 3];
        pointsForNil = settingsInfo[start + 4];
        blindNilAvailability = settingsInfo[start + 5];
        bagScoring = settingsInfo[start + 6];
        setPenalty = settingsInfo[start + 7];
        bagPenalty = settingsInfo[start + 8];
        setLimit = settingsInfo[start + 9];
        bagLimit = settingsInfo[start + 10];
        handLimit = settingsInfo[start + 11];
        // Reverses the division by 250 in toByteArray: a stored byte of 2 gives 500 points.
        winningPoints = settingsInfo[start + 12] * 250;
    }

    @Override
    public int getHandLimit() {
        return handLimit;
    }

    @Override
    public byte[] toByteArray() {
        // Copies the first 5 bytes of the base block, then fills the 13 scoring bytes at the same
        // offsets the byte-array constructor reads.
        byte[] pointsArray = new byte[getSize()];
        System.arraycopy(super.toByteArray(), 0, pointsArray, 0, Settings.getSize());

        int count = Settings.getSize();

        pointsArray[count] = (byte) (isFirstHandBiddingOn ? 1 : 0);
        pointsArray[count + 1] = (byte) (isPossiblesOn ? 1 : 0);
        pointsArray[count + 2] = (byte) (isBoardOn ? 1 : 0);
        pointsArray[count + 3] = cardPassing;
        // Each int keeps only its low 8 bits, so only values in -128..127 decode unchanged; 200
        // would come back as -56.
        pointsArray[count + 4] = (byte) pointsForNil;
        pointsArray[count + 5] = (byte) blindNilAvailability;
        pointsArray[count + 6] = (byte) bagScoring;
        pointsArray[count + 7] = (byte) setPenalty;
        pointsArray[count + 8] = (byte) bagPenalty;
        pointsArray[count + 9] = (byte) setLimit;
        pointsArray[count + 10] = (byte) bagLimit;
        pointsArray[count + 11] = (byte) handLimit;
        // Integer division: 500 stores 2, and 600 also stores 2, which then decodes as 500.
        pointsArray[count + 12] = (byte) (winningPoints / 250);

        return pointsArray;
    }

    @Override
    public void onSave(SourMap map) {
        // Base keys go in first, and the keys below are the ones the map-taking constructor reads
        // back.
        super.onSave(map);

        map.put(this.resources.getString(R.string.key_firsthand_bids), isFirstHandBiddingOn);
        map.put(this.resources.getString(R.string.key_possible_bids), isPossiblesOn);
        map.put(this.resources.getString(R.string.key_min_bid), isBoardOn);
        map.put(this.resources.getString(R.string.key_card_passing), cardPassing);
        map.put(this.resources.getString(R.string.key_points_for_nil), pointsForNil);
        map.put(this.resources.getString(R.string.key_bag_scoring), bagScoring);
        map.put(this.resources.getString(R.string.key_blind_nil_availability), blindNilAvailability);
        map.put(this.resources.getString(R.string.key_set_penalty), setPenalty);
        map.put(this.resources.getString(R.string.key_bag_penalty), bagPenalty);
        map.put(this.resources.getString(R.string.key_set_limit), setLimit);
        map.put(this.resources.getString(R.string.key_bag_limit), bagLimit);
        map.put(this.resources.getString(R.string.key_winning_points), winningPoints);
        map.put(this.resources.getString(R.string.key_hand_limit), handLimit);
    }

    /**
     * Gives zero or a negative score for bidSize, chosen by the bagPenalty code.
     */
    public int getBagPenalty(int bidSize) {
        return getPenalty(this.bagPenalty, bidSize);
    }

    public int getSetPenalty(int bidSize) {
        return getPenalty(this.setPenalty, bidSize);
    }


    /**
     * With bidSize 4, MINUS_BID gives -40 and MINUS_BID_X2 gives -80. FIFTY_POINTS gives -50 and
     * HUNDRED_POINTS gives -100 whatever the bid, and any other code, including 0, gives 0.
     */
    private static int getPenalty(int penalty, int bidSize) {
        int points = 0;
        if (penalty != 0) {
            if (penalty == MINUS_BID) {
                points = -bidSize * 10;
            } else if (penalty == MINUS_BID_X2) {
                points = -bidSize * 2 * 10;
            } else if (penalty == FIFTY_POINTS) {
                points = -50;
            } else if (penalty == HUNDRED_POINTS) {
                points = -100;
            }
        }
        return points;
    }
}
