/*
 * Holds up to 13 predicted tricks in a fixed array sorted by descending strength, with filled
 * slots packed at the front and nulls after size. add inserts each trick at its sorted place, and
 * clear nulls only the used slots. The count methods scan every slot to tally books and possibles,
 * or to subtract booked cut and spade tricks from a given spade count.
 */
package com.obvaren.spadesrun.ai;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obvaren.sourcandy.utils.Logger;

import java.util.Arrays;

final class TrickCounter {
    private static final String TAG = "TricksCounter";
    private final Trick[] list;
    private byte size;

    TrickCounter() {
        list = new Trick[13];
    }

    static void printTricks(@NonNull TrickCounter tricksCounter, byte position, @NonNull String msg) {
        Logger.v(TAG, String.format("%d printing tricks (%d) %s", position, tricksCounter.size, msg));
        Logger.v(TAG, Arrays.toString(tricksCounter.list).replace(',', '\n'));
    }

    public boolean add(@Nullable Trick trick) {
        boolean success = false;
        if (trick != null) {
            // A full counter or a negative strength leaves the list unchanged and returns false; a
            // null trick also returns false, without logging.
            if (size == 13) {
                Log.w(TAG, "Too many Tricks. " + trick);
            } else if (trick.strength < 0) {
                Log.w(TAG, "Trick is too weak " + trick);
            } else {
                if (size != 0) {
                    // The new trick goes before the first weaker one, or into the first empty
                    // slot, so ties keep insertion order: strengths 4,2,1 plus a 2 gives 4,2,2,1,
                    // shifting size - x = 1 entry right. Since size is below 13 here, the shift
                    // stays inside the array.
                    for (byte x = 0; x < list.length; x++) {
                        Trick cTrick = list[x];
                        if (cTrick == null) {
                            list[x] = trick;
                            break;
                        } else if (trick.strength > cTrick.strength) {
                            System.arraycopy(list, x, list, x + 1, size - x);
                            list[x] = trick;
                            break;
                        }
                    }
                } else {
                    list[size] = trick;
                }
                size++;
                success = true;
            }
        }
        return success;
    }

    public void clear() {
        Arrays.fill(list, 0, size, null);
        size = 0;
    }

    @NonNull
    public Trick get(byte index) {
        // Indices from size up to 12 yield null; indices of 13 or more throw.
        return list[index];
    }

    /**
     * Scans all 13 slots; the null slots past size are skipped by IsABook.
     */
    byte getBookCount() {
        byte books = 0;
        for (Trick trick : list) {
            if (Trick.IsABook(trick)) {
                ++books;
            }
        }
        return books;
    }

    byte getPossibleCount() {
        byte possibles = 0;
        for (Trick trick : list) {
            if (Trick.IsAPossible(trick)) {
                ++possibles;
            }
        }
        return possibles;
    }

    /**
     * Booked cut tricks take one spade each and other booked spade books take their cost: 5
     * spades, one cut book and a suit-0 book of cost 2 leave 5 - 1 - 2 = 2. The result is not
     * clamped and can go negative.
     */
    byte getSpadesLeft(byte spadeSize) {
        byte spadesLeft = spadeSize;
        for (Trick trick : list) {
            if (Trick.IsABook(trick)) {
                if (Trick.IsCutTrick(trick)) {
                    --spadesLeft;
                } else if (Trick.IsSpadeBook(trick)) {
                    spadesLeft = (byte) (spadesLeft - trick.cost);
                }
            }
        }
        return spadesLeft;
    }

    /**
     * Each booked cut trick takes cost + 1 spades and the result floors at 0: 3 spades with cut
     * books of cost 1 and 2 give 3 - 2 - 3 = -2, returned as 0.
     */
    byte getSpadesLeftFromCut(byte spadeSize) {
        byte spadesLeft = spadeSize;
        for (Trick trick : list) {
            if (Trick.IsABook(trick) && Trick.IsCutTrick(trick)) {
                spadesLeft = (byte) (spadesLeft - (trick.cost + 1));
            }
        }
        return spadesLeft < 0 ? 0 : spadesLeft;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public byte size() {
        return size;
    }
}
