/*
 * Event carrying a feed image id and a progress percent, stored unchecked.
 */
package com.beltevik.fyuse.events;

public class FeedImagePercentEvent {
  public String id;
  public int percent = 0;
  
  public FeedImagePercentEvent(String id, int percent) {
    this.id = id;
    this.percent  = percent;
  }
}
