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
}
