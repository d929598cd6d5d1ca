/*
 * Callback reporting whether a redeal happened, plus OnDestroyListener's destroy callback.
 */
package com.obvaren.spadesrun.listener;

import com.obvaren.sourcandy.OnDestroyListener;

public interface OnRedealActionListener extends OnDestroyListener {
    void onRedealAction(boolean didRedeal);
}
