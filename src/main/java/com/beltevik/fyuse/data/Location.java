package com.beltevik.fyuse.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads short keys "a", "o" and "r"; missing coordinates stay 0.0.
 */
public class Location {
  
  //Latitude for the Location
  @SerializedName("a")
  public double lat;
  
  //Name of the Location
  @SerializedName("r")
  public String name;
  
  //Longitude for the Location
  @SerializedName("o")
  public double lon;

  @Override
  public String toString() {
    return "Location{" +
        "lat=" + lat +
        ", lon=" + lon +
        ", name='" + name + '\'' +
        '}';
  }
}
