/*
 * Callbacks for 10-for-2, spades-broken and seventh-trick events, with inherited destroy handling.
 */
package com.obvaren.spadesrun.listener;

import com.obvaren.sourcandy.OnDestroyListener;

public interface GameEventsListener extends OnDestroyListener {
    void on10For2();

    void onSpadesBreak();

    void onSeventhTrick();
}
