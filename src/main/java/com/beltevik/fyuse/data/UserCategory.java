package com.beltevik.fyuse.data;

import com.google.gson.annotations.SerializedName;

/**
 * All the information for a Category
 */
public class UserCategory {

  //Date in long for the Category
  @SerializedName("d")
  public long date;
  
  //Number of Fyuses inside the Category
  @SerializedName("f")
  public int count;
  
  //Unique ID for the Category
  @SerializedName("i")
  public String uid;
  
  //Title for the Category
  @SerializedName("t")
  public String title;
  
  //Description text for the Category
  @SerializedName("c")
  public String descriptionText;
  
  //Background image URL for the Category
  @SerializedName("g")
  public String bgImgUrl;
  
  //Flag that indicates whether the Category is published
  @SerializedName("p")
  public int published;

  /**
   * Gson fills fields from one-letter keys; absent keys leave count and published at 0 and strings
   * null, which this prints as "null".
   */
  @Override
  public String toString() {
    return "UserCategory{" +
        "date=" + date +
        ", count=" + count +
        ", uid='" + uid + '\'' +
        ", title='" + title + '\'' +
        ", descriptionText='" + descriptionText + '\'' +
        ", bgImgUrl='" + bgImgUrl + '\'' +
        ", published=" + published +
        '}';
  }
}
