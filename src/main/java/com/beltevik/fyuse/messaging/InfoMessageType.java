/*
 * Kinds of informational chat notice, each carrying a fixed numeric id from 0 to 3.
 */
package com.beltevik.fyuse.messaging;

public enum InfoMessageType {
    MESSAGE (0),
    ADDED_TO_CONVERSATION (1),
    LEFT_CONVERSATION (2),
    KICKED_FROM_CONVERSATION (3);

    private int id;

    public int getId() {
        return id;
    }

    InfoMessageType(int id){
        this.id = id;
    }
}
