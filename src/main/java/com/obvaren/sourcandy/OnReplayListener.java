/*
 * Adds a no-argument replay callback to the destroy callback.
 */
package com.obvaren.sourcandy;

public interface OnReplayListener extends OnDestroyListener
{
    void onReplay();
}
