package com.obvaren.spadesrun;

/**
 * Used for determining the location of a game.
 */
public enum Cycle
{
    HAND_START,

    PLAY_START,

    PLAYING,

    BOOKING,

    HAND_END,
}
