package com.beltevik.fyuse.Activity;

//place to store all activity items
class ActivityItem {
    ActivityType type;
    String userName;
    String displayName;
    String userThumbURL;
    int date; //unix timestamp
    String description;
    String th;
    String uid; //fyuse or gallery uid
    int following = 0; //follow status; 0- not followed, 1- followed
    boolean verified = false; //is user verified
    /**
     * 1 marks the item as read; any other value shows the unread marker.
     */
    int seen;
}
