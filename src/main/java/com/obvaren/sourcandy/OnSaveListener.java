package com.obvaren.sourcandy;

import com.obvaren.sourcandy.utils.SourMap;

/**
 * An interface used to save the current state of the game controller
 */
public interface OnSaveListener extends OnDestroyListener
{
    /**
     * @param map The map to store the current data into
     */
    void onSave(SourMap map);
}
