package com.beltevik.fyuse;

/**
 * The signed-in user.
 */
public class Me {

    private String token;
    private String username;
    private String name;
    private String thumbUrl;

    public Me(String token, String username, String name, String thumbUrl) {
        this.token = token;
        this.username = username;
        this.name = name;
        this.thumbUrl = thumbUrl;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    // The profile's description, shown and edited in the settings; the profile page sets it from
    // the server's profile reply.
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // The counts of the signed-in user's profile, from the server's profile reply, kept up to date
    // by the follow buttons and uploads; and whether that reply has come.
    private int following;
    private int followers;
    private int sharedFyuses;
    private boolean profileFetched;

    public int getFollowing() {
        return following;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public int getSharedFyuses() {
        return sharedFyuses;
    }

    public void setSharedFyuses(int sharedFyuses) {
        this.sharedFyuses = sharedFyuses;
    }

    public boolean isProfileFetched() {
        return profileFetched;
    }

    public void setProfileFetched(boolean profileFetched) {
        this.profileFetched = profileFetched;
    }
}
