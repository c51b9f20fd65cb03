package com.beltevik.fyuse.explore;

import com.google.gson.annotations.SerializedName;

/**
 *
 * Wrapper around a channel object deserialized from the server.
 * A channel can be either a gallery or a hashtag.
 *
 */
public class ChannelItem {

    String username;
    ExploreGalleryEntryTypes exploreGalleryEntryType;
    /**
     * Gson fills uid, title and thumbURL from the short JSON keys i, t and a. The other fields use
     * their own names.
     */
    @SerializedName("i")
    String uid = "";
    @SerializedName("t")
    String title = "";
    @SerializedName("a")
    String thumbURL = "";
    int fyuses = 0;
    /**
     * Chooses where a tap in the channel lists leads: true opens a gallery, false opens a hashtag.
     */
    boolean gallery = false;
    boolean subscribeable = false;

    @Override
    public String toString() {
        return "ChannelItem{" +
                "uid='" + uid + '\'' +
                ", title='" + title + '\'' +
                ", thumbURL='" + thumbURL + '\'' +
                ", fyuses=" + fyuses +
                ", gallery=" + gallery +
                ", exploreGalleryEntryType=" + exploreGalleryEntryType +
                ", username='" + username + '\'' +
                '}';
    }
}
