/*
 * Adds a no-argument end callback to the destroy callback.
 */
package com.obvaren.sourcandy;

public interface OnEndListener extends OnDestroyListener {
    void onEnd();
}
