package com.obvaren.spadesrun;

import com.obvaren.sourcandy.Message;

/**
 * Message subjects for points game events. Each wraps its own byte value, from 28 to 32, after
 * the ones GameSubject uses.
 */
class PointsSubject extends Message.Subject {

    static final PointsSubject REQUEST_BID = new PointsSubject((byte)28);
    static final PointsSubject SEND_BID = new PointsSubject((byte)29);
    static final PointsSubject REQUEST_CARD_PASS = new PointsSubject((byte)30);
    static final PointsSubject SEND_CARD_PASS = new PointsSubject((byte)31);
    static final PointsSubject RESET_BID = new PointsSubject((byte)32);


    PointsSubject(byte subjectValue) {
        super(subjectValue);
    }
}
