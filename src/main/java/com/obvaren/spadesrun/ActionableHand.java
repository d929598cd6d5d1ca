/*
 * Contract for a hand that takes a card at a byte position and extends OnShowCardsListener.
 */
package com.obvaren.spadesrun;

import android.support.annotation.NonNull;

import com.obvaren.spadesrun.listener.OnShowCardsListener;

public interface ActionableHand extends OnShowCardsListener {
    void add(@NonNull Card card, byte position);

}
