/*
 * Single play-start callback; unlike this package's other listeners, it has no destroy callback.
 */
package com.obvaren.spadesrun.listener;

public interface OnPlayStartListener {
    void onPlayStart();
}
