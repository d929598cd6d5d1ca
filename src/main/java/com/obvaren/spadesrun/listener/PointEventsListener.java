/*
 * Adds hand-set and bid-reached events to GameEventsListener, redeclaring its on10For2 callback.
 */
package com.obvaren.spadesrun.listener;

public interface PointEventsListener extends GameEventsListener {
    void onHandSet();

    void onBidReached();

    @Override
    void on10For2();
}
