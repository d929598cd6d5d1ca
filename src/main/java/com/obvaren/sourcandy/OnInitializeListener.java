/*
 * Package-private callback taking a Bundle and a SourMap, plus the inherited destroy callback.
 */
package com.obvaren.sourcandy;

import android.os.Bundle;

import com.obvaren.sourcandy.utils.SourMap;

interface OnInitializeListener extends OnDestroyListener {
    void onInitialize(Bundle data, SourMap map);
}
