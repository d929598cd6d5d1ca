/*
 * Single hand-end callback, plus the destroy callback from OnDestroyListener.
 */
package com.obvaren.spadesrun.listener;

import com.obvaren.sourcandy.OnDestroyListener;

public interface OnHandEndListener extends OnDestroyListener {
    void onHandEnd();
}
