/*
 * Callback for a card sent to a player, with type GIVE_CARD (0) or PASS_CARD (1).
 */
package com.obvaren.spadesrun.listener;

import com.obvaren.sourcandy.OnDestroyListener;
import com.obvaren.spadesrun.Card;

public interface OnCardPassListener extends OnDestroyListener {
    byte GIVE_CARD = 0;
    byte PASS_CARD = 1;

    void onCardPass(byte toPlayer, Card card, byte type);
}
