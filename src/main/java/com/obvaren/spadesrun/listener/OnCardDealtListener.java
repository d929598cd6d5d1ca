/*
 * Callback for one card dealt, giving the recipient's byte and a non-null Card.
 */
package com.obvaren.spadesrun.listener;

import android.support.annotation.NonNull;

import com.obvaren.sourcandy.OnDestroyListener;
import com.obvaren.spadesrun.Card;

public interface OnCardDealtListener extends OnDestroyListener {
    void onCardDealt(byte dealtTo, @NonNull Card card);
}
