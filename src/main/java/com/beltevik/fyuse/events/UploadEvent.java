package com.beltevik.fyuse.events;

/**
 * Event to notify an upload
 */
public class UploadEvent {

  /**
   * Final, so the message is fixed when the event is created.
   */
  public final String message;

  public UploadEvent(final String message) {
    this.message = message;
  }
}
