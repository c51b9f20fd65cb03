/*
 * Mutable event pairing a fragment tag with an int status taken from the constants below; both can
 * be changed after construction, so one instance can be reused.
 */
package com.beltevik.fyuse.events;

public class FragmentStatusEvent {

  /**
   * Status codes run from 0 to 10, but currentStatus is a plain int, so any other value is
   * accepted and shown as UNKNOWN by toString.
   */
  public static final int DEFAULT = 0;
  public static final int START = 1;
  public static final int RESUME = 2;
  public static final int PAUSE = 3;
  public static final int STOP = 4;
  public static final int BEHIND_START = 5;
  public static final int BEHIND_END = 6;
  public static final int SWITCHED_TAB_TO = 7;
  public static final int SWITCHED_TAB_AWAY = 8;
  public static final int START_MOVING_TO_FULLSCREEN = 9;
  public static final int END_MOVING_TO_FULLSCREEN = 10;

  public String currentTag;
  public int currentStatus = DEFAULT;

  public FragmentStatusEvent(String tag, int status) {
    this.currentTag = tag;
    this.currentStatus = status;
  }

  public void setCurrentTag(String currentTag) {
    this.currentTag = currentTag;
  }

  public void setCurrentStatus(int currentStatus) {
    this.currentStatus = currentStatus;
  }

  @Override
  public String toString() {
      // Maps the status through chained comparisons; for example, status 3 gives
      // {FragmentStatusEvent-PAUSE} and 42 gives {FragmentStatusEvent-UNKNOWN}. The tag is left
      // out.
      return "{FragmentStatusEvent-"+
      ((currentStatus == START ? "START":
      (currentStatus == RESUME ? "RESUME":
      (currentStatus == PAUSE ? "PAUSE":
      (currentStatus == STOP ? "STOP":
      (currentStatus == BEHIND_START ? "BEHIND_START":
      (currentStatus == BEHIND_END ? "BEHIND_END":
      (currentStatus == SWITCHED_TAB_TO ? "SWITCHED_TAB_TO":
      (currentStatus == SWITCHED_TAB_AWAY ? "SWITCHED_TAB_AWAY":
      (currentStatus == DEFAULT ? "DEFAULT":
      (currentStatus == START_MOVING_TO_FULLSCREEN ? "START_MOVING_TO_FULLSCREEN":
      (currentStatus == END_MOVING_TO_FULLSCREEN ? "END_MOVING_TO_FULLSCREEN":
       "UNKNOWN") ) ) ) ) ) ) ) ) ) ) ) + "}";
  }
}
