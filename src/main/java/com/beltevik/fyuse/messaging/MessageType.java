/*
 * Lists the message kinds, each bound to a fixed integer id from 0 to 3 that getId returns.
 */
package com.beltevik.fyuse.messaging;

public enum MessageType {
    MESSAGE(0),
    ADDED_TO_CONVERSATION(1),
    LEFT_CONVERSATION(2),
    KICKED_FROM_CONVERSATION(3);

    private int id;

    MessageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
