/*
 * Bid callbacks: a player's new bid, and a bid reset carrying the previous bid.
 */
package com.obvaren.spadesrun.listener;

import com.obvaren.sourcandy.OnDestroyListener;
import com.obvaren.spadesrun.Bid;

public interface OnBidListener extends OnDestroyListener {
    void onBid(byte byPlayer, Bid bid);

    void onBidReset(byte byPlayer, Bid oldBid);
}
