/*
 * Single deal callback, plus the destroy callback from OnDestroyListener.
 */
package com.obvaren.spadesrun.listener;

import com.obvaren.sourcandy.OnDestroyListener;

public interface OnDealListener extends OnDestroyListener {
    void onDeal();
}
