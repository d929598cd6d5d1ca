package com.obvaren.sourcandy.utils;

/**
 * Listener for animation events
 */
public interface AnimationListener {

    /**
     * Fired when the animation starts.
     */
    void onStart(Animation animation);

    /**
     * Fired when each animation repeats
     */
    void onRepeat(Animation animation);

    /**
     * Fired when the animation ends
     */
    void onEnd(Animation animation);
}
