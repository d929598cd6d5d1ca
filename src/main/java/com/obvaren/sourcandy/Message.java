/*
 * Wraps a byte array whose first byte is a subject code and whose remaining bytes are the body.
 * The subject-and-body constructors and create build that layout, so START_MATCH with bytes 7 and
 * 9 gives {1, 7, 9}, while the single-array constructor adopts a received array as it is.
 * getSubject and getMessage split it back apart, giving code 1 and body {7, 9}, and is compares
 * subjects by code.
 */
package com.obvaren.sourcandy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

public final class Message {

    private static final int SUBJECT = 0, BODY = 1;

    @NonNull
    private final byte[] message;

    public Message(@NonNull byte[] message) {
        // The array is stored without copying and must hold at least one byte, or getSubject
        // throws an index error.
        this.message = message;
    }

    public Message(@NonNull Subject subject, @NonNull byte... message) {
        this.message = new byte[message.length + 1];
        this.message[SUBJECT] = subject.code;
        System.arraycopy(message, 0, this.message, BODY, message.length);
    }

    public Message(@NonNull Subject subject, @NonNull String body) {
        // String.getBytes uses the platform default charset, so the receiver must decode the body
        // with the same one.
        this(subject, body.getBytes());
    }

    @NonNull
    public Subject getSubject() {
        // A new Subject is built on each call, so compare it with is rather than ==, since the
        // instances differ.
        return new Subject(message[SUBJECT]);
    }

    @NonNull
    public byte[] getMessage() {
        return Arrays.copyOfRange(message, BODY, message.length);
    }

    @NonNull
    public static byte[] create(@NonNull Subject subject, @NonNull byte... message) {
        return new Message(subject, message).toByteArray();
    }

    @NonNull
    public static byte[] create(@NonNull Subject subject, @NonNull String body) {
        return create(subject, body.getBytes());
    }

    public boolean is(@Nullable Subject subject) {
        return subject != null && subject.is(getSubject());
    }

    @NonNull
    byte[] toByteArray() {
        // Returns the backing array itself, unlike getMessage, which copies the body out.
        return message;
    }

    public static class Subject {

        public static final Subject SIT_CLIENT = new Subject((byte) 0);
        public static final Subject START_MATCH = new Subject((byte) 1);
        static final Subject ADD_CLIENT = new Subject((byte) 2);
        public static final Subject REMOVE_CLIENT = new Subject((byte) 3);
        static final Subject STAND = new Subject((byte) 4);
        final byte code;

        public Subject(byte code) {
            this.code = code;
        }

        public final boolean is(int subjectCode) {
            return code == subjectCode;
        }

        public final boolean is(@Nullable Subject subject) {
            return subject != null && is(subject.code);
        }

    }

}
