/*
 * Plain holder for one comment: its author, text, a date kept as a long, and an id, with no
 * validation or defaults beyond Java's null and zero.
 */
package com.beltevik.fyuse.feed;

/**
 * Model class to represent comments associated to a Fyuse
 */
public class CommentItem {
    private FeedUserItem user;

    private String comment;

    private long date;
    private String id;


    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void setUser(FeedUserItem user) {
        this.user = user;
    }

    public FeedUserItem getUser() {
        return user;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getDate() {
        return date;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
