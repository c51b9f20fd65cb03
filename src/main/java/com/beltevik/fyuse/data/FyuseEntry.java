package com.beltevik.fyuse.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps the one-letter JSON key "a" onto uid.
 */
public class FyuseEntry {
  //Unique ID assigned to a Fyuse.
  @SerializedName("a")
  public String uid;
}
