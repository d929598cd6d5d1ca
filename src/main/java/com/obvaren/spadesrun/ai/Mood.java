/*
 * Named int mood constants; NO_MOOD is zero and every other mood is a distinct nonzero value.
 */
package com.obvaren.spadesrun.ai;

public interface Mood {
    int NO_MOOD = 0;
    int ANGRY = 0x1F624;
    int SURPRISED = 0x1F62E;
    int HAPPY = 0x1F601;
    int AMUSED = 0x1F602;
    int CONFUSED = 0x1F914;
    int BLANK = 0x1F611;
    int FRIENDLY = 0x1F642;
    int UNAMUSED = 0x1F612;
}
