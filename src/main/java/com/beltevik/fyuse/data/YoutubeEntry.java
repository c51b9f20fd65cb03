package com.beltevik.fyuse.data;

import com.google.gson.annotations.SerializedName;

/**
 * Data Object class to hold a YouTube entry.
 */
public class YoutubeEntry {

  //URL for the YouTube entry.
  @SerializedName("a")
  public String url;
}
