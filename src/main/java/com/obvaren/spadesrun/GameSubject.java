/*
 * Declares the game's message subjects as shared constants, each passing its own byte value from
 * 20 to 27 to Message.Subject, so other code can refer to them by name.
 */
package com.obvaren.spadesrun;

import com.obvaren.sourcandy.Message;

class GameSubject extends Message.Subject {

    static final GameSubject PLAY_REQUEST = new GameSubject((byte)20);
    static final GameSubject SEND_PLAY = new GameSubject((byte)21);
    static final GameSubject CAN_PLAY = new GameSubject((byte)22);
    static final GameSubject GET_CARDS = new GameSubject((byte)23);
    static final GameSubject START_HAND = new GameSubject((byte)24);
    static final GameSubject END_HAND = new GameSubject((byte)25);
    static final GameSubject END_GAME = new GameSubject((byte)26);
    static final GameSubject RESTART_GAME = new GameSubject((byte)27);


    GameSubject(byte subjectValue) {
        super(subjectValue);
    }
}
