/*
 * Single hand-start callback, plus the destroy callback from OnDestroyListener.
 */
package com.obvaren.spadesrun.listener;

import com.obvaren.sourcandy.OnDestroyListener;

public interface OnHandStartListener extends OnDestroyListener {
    void onHandStart();
}
