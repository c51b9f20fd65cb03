package com.beltevik.fyuse.user;

/**
 * The reasons offered on the first step of account deletion, each shown as a checkable row. The
 * last one, OTHER, opens the free-text description.
 */
public enum ImproveChoice {
    NOT_USEFUL("I don't find it useful"),
    HARD_TO_USE("It is hard to use"),
    TOO_MANY_NOTIFICATIONS("I get too many notifications"),
    PRIVACY("I have a privacy concern"),
    OTHER_ACCOUNT("I have another account"),
    OTHER("Other");

    private final String text;

    ImproveChoice(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
