/*
 * Serializable value holder for one user entry in the feed: display name, user name, thumbnail
 * string, description and three flags for following and verification, all false until set.
 * Equality and hashing cover all seven fields, with a null string matching only null, so two
 * instances filled from the same data compare equal and hash alike.
 */
package com.beltevik.fyuse.feed;

import java.io.Serializable;

public class FeedUserItem implements Serializable{

    private String displayName;
    private String userName;
    private String thumb;
    private String description;
    /**
     * Two separate flags for the two directions of following: this one is read through
     * isFollowingYou, the next through areYouFollowing.
     */
    private boolean followingYou = false;
    private boolean youFollowing = false;
    private boolean verified = false;

    public void setUserName(String mUserName) {
        this.userName = mUserName;
    }

    public void setDisplayName(String mDisplayName) {
        this.displayName = mDisplayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public void setThumb(String mThumb) {
        this.thumb = mThumb;
    }

    public String getThumb() {
        return thumb;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setFollowingYou(boolean followingYou) {
        this.followingYou = followingYou;
    }

    public boolean isFollowingYou() {
        return followingYou;
    }

    public void setYouFollowing(boolean youFollowing) {
        this.youFollowing = youFollowing;
    }

    public boolean areYouFollowing() {
        return youFollowing;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a plain
        // FeedUserItem.
        if (o == null || getClass() != o.getClass()) return false;

        FeedUserItem that = (FeedUserItem) o;

        // The flags are compared first; each string then uses equals when non-null and otherwise
        // requires the other side to be null too.
        if (followingYou != that.followingYou) return false;
        if (youFollowing != that.youFollowing) return false;
        if (verified != that.verified) return false;
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null)
            return false;
        if (userName != null ? !userName.equals(that.userName) : that.userName != null)
            return false;
        if (thumb != null ? !thumb.equals(that.thumb) : that.thumb != null) return false;
        return !(description != null ? !description.equals(that.description) : that.description != null);

    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the same fields equals compares, with null strings adding 0
        // and flags adding 1 or 0; e.g. everything null and false gives 0, and only verified set
        // gives 1.
        int result = displayName != null ? displayName.hashCode() : 0;
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (thumb != null ? thumb.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (followingYou ? 1 : 0);
        result = 31 * result + (youFollowing ? 1 : 0);
        result = 31 * result + (verified ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null strings print as the text null inside the quotes.
        return "FeedUserItem{" +
                "displayName='" + displayName + '\'' +
                ", userName='" + userName + '\'' +
                ", thumb='" + thumb + '\'' +
                ", description='" + description + '\'' +
                ", followingYou=" + followingYou +
                ", youFollowing=" + youFollowing +
                ", verified=" + verified +
                '}';
    }
}
