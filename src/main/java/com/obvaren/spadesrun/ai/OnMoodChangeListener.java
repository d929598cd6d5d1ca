/*
 * Callbacks telling a listener that a player's mood was set or removed, with the mood's int value.
 */
package com.obvaren.spadesrun.ai;

import com.obvaren.spadesrun.Player;

public interface OnMoodChangeListener {
    void onMoodChange(Player player, int mood);

    void onMoodRemoved(Player player, int mood);
}
