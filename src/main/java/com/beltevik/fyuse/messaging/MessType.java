/*
 * Chat row kinds with ids 0 to 5; MessageAdapter uses each id as its list view type.
 */
package com.beltevik.fyuse.messaging;

public enum MessType {
    DIRECTION_INCOMING(0),
    DIRECTION_OUTGOING(1),
    INFORMATION(2),
    FYUSE_INCOMING(3),
    FYUSE_OUTGOING(4),
    FYUSE_UPLOAD(5);

    private int id;

    public int getId() {
        return id;
    }

    MessType(int id){
        this.id = id;
    }
}
