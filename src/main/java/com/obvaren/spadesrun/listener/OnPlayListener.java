/*
 * Callback for a played card, giving the non-null Card and the playing player's byte.
 */
package com.obvaren.spadesrun.listener;

import android.support.annotation.NonNull;

import com.obvaren.sourcandy.OnDestroyListener;
import com.obvaren.spadesrun.Card;

public interface OnPlayListener extends OnDestroyListener {
    void onPlay(@NonNull Card card, byte byPlayer);
}
