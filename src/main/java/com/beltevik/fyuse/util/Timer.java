/*
 * Adds up wall-clock time in nanoseconds over repeated start and stop pairs, counting each
 * completed interval so that a mean can be reported. The running flag makes repeated start calls,
 * or a stop without a start, do nothing.
 */
package com.beltevik.fyuse.util;

import java.io.Serializable;

/**
 * A simple timer class.
 * Useful for logging times.
 */
public class Timer implements Serializable {

  private static final String TAG = "Timer";
  private static final boolean VERBOSE = false;

  private long timerStart = 0;
  public long elapsedTime = 0;
  public long count = 0;
  public long lastTimeDifference = 0;
  private String name = null;
  private boolean running = false;

  public Timer(String timerName) {
    name = timerName;
  }

  public void start() {
    if (!running) {
      // The first start time is kept until stop runs.
      timerStart = System.nanoTime();
      running = true;
    }
  }

  public void stop() {
    if (running) {
      final long timeNow = System.nanoTime();
      count += 1;
      // Each completed interval adds one sample and its duration to the totals.
      lastTimeDifference = timeNow - timerStart;
      elapsedTime += lastTimeDifference;
      timerStart = 0;
      running = false;
    }
  }

  /**
   * Only the count and total are merged; the other timer's last difference and running state are
   * not copied.
   */
  public void learnFrom(Timer other) {
    this.count += other.count;
    this.elapsedTime += other.elapsedTime;
  }
  public boolean isRunning() {
    return running;
  }

  public long elapsedTime() {
    return elapsedTime;
  }

  public long meanElapsedTime() {
    // Integer division truncates the mean, and a timer with zero samples reports 0 instead of
    // dividing by zero.
    return (count != 0) ? (elapsedTime / count) : 0;
  }

  public String toString(boolean mean) {
    return (mean) ? (("mean " + name + ": " + commafy(meanElapsedTime()) + " ns" + " (" + count + " samples) ")) :
            (name + ": " + commafy(elapsedTime) + " ns ");
  }

  @Override
  public String toString() {
    return toString(false);
  }

  /**
   * Adds a comma every three digits.
   */
  public static String commafy(long number) {
    final String s = Long.toString(number);
    String out = "";
    for (int i = s.length() - 1; i >= 0; --i) {
      // Puts a comma before every third digit counted from the right, so 1234567 becomes
      // "1,234,567".
      out = (((s.length() - i - 1) % 3 == 0) && (s.length() - i - 1) != 0) ? ("," + out) : out;
      out = s.substring(i, i + 1) + out;
    }
    return out;
  }; // commafy

  /**
   * Utility method to create a new timer.
   */
  public static Timer newTimer(String timerName) {
    Timer timer = new Timer(timerName);
    return timer;
  }
}
