/*
 * Event carrying the id of a feed image that has completed.
 */
package com.beltevik.fyuse.events;

public class FeedImageCompleteEvent {
  public String id;
  
  public FeedImageCompleteEvent(String id) {
    this.id = id;
  }
}
