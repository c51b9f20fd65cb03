package com.beltevik.fyuse.log;

/**
 * The app events written to the log under the "AppEvent" tag; each message starts the log line.
 */
public enum LogIndicatorType {
    FY_APP_STARTED("App started"),
    FY_FEED_FETCH_ENTRIES_TRY("Feed fetch entries try"),
    FY_FEED_FETCH_ENTRIES_SUCCESS("Feed fetch entries success"),
    FY_FYUSE_PROCESSED("Fyuse processed "),
    FY_MESSAGING_NEW_CREATED("Messaging new created"),
    FY_MESSAGING_OPENED("Messaging opened"),
    FY_SEARCH_BAR("Search bar"),
    FY_TUTORIAL_VIDEO_NAMED_("Tutorial video named ");

    private final String message;

    LogIndicatorType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
