package com.beltevik.fyuse.data;

/**
 * One conversation in the conversation list, as the server lists it (ParseUtils.parseMessageThread).
 */
public class MessageThread {
    private String id;
    private String displayName;
    private String lastMessage;
    private String userThumbURL;
    /**
     * Unix time in seconds of the last message.
     */
    private int date;
    private int unreadCount;
    private int userCount;
    private boolean receiveNotification;
    /**
     * Set only for a conversation that has a name.
     */
    private String conversationName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getUserThumbURL() {
        return userThumbURL;
    }

    public void setUserThumbURL(String userThumbURL) {
        this.userThumbURL = userThumbURL;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public boolean isReceiveNotification() {
        return receiveNotification;
    }

    public void setReceiveNotification(boolean receiveNotification) {
        this.receiveNotification = receiveNotification;
    }

    public String getConversationName() {
        return conversationName;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }
}
