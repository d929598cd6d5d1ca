/*
 * Callback pair for showing and taking cards, plus OnDestroyListener's destroy callback.
 */
package com.obvaren.spadesrun.listener;

import com.obvaren.sourcandy.OnDestroyListener;

public interface OnShowCardsListener extends OnDestroyListener {
    void onShowCards();

    void onTakeCards();
}
