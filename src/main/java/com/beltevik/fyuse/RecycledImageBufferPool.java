/*
 * Hands out fixed slots of one heap ByteBuffer, each sized for a 1920x1080 frame at 1.5 bytes per
 * pixel, and takes them back by index. allocate polls while every slot is taken, then claims the
 * first free slot under a lock on inUse; deallocate clears that flag under the same lock.
 */
package com.beltevik.fyuse;

import java.nio.ByteBuffer;

public class RecycledImageBufferPool {
  private final static String TAG = "RecycledImageBufferPool";

  private final boolean VERBOSE = false;

  private ByteBuffer pool = null;
  private int poolCapacity;
  private boolean inUse[];
  private volatile int numInUse;


  public RecycledImageBufferPool(int numFrames) {
    // one 1920x1080 frame at 1.5 bytes per pixel per slot
    int poolSizeBytes = (int) (numFrames * (1920L * 1080 * 3 / 2));
    pool = ByteBuffer.allocate(poolSizeBytes);
    poolCapacity = numFrames;
    inUse = new boolean[numFrames];
    numInUse = 0;
  }

  public RecycledImageBufferPool() {
    this(16);
  }

  public RecycledImageBuffer allocate(int sizeBytes, String tag) {

    boolean emittedMessage = false;

    // Waits by sleeping 1 ms per check, and logs the warning and a stack trace only once;
    // interruptions are ignored.
    while (numInUse == poolCapacity) {
      try {
        if (!emittedMessage) {
          DLog.w(TAG, "blocking in RecycledImageBuffer.allocate indicates " +
                 "not enough buffer capacity, capacity is " + poolCapacity);
          new Throwable().printStackTrace();
          emittedMessage = true;
        }
        Thread.sleep(1);
      } catch (InterruptedException e) {}
        // ignore sleep interruptions
    }

    RecycledImageBuffer result = null;

    // The flag and numInUse change together under the lock that deallocate also takes; if no free
    // slot is found, null is returned.
    synchronized(inUse) {
      // we could store in-use and free buffers rather than
      // iterate looking for one
      for (int i = 0; i < poolCapacity; i ++) {
        if (!inUse[i]) {
          inUse[i] = true;
          numInUse++;
          result = new RecycledImageBuffer(pool, i, sizeBytes, tag);
          break;
        }
      }
    }

    return result;

  }

  /**
   * Frees the slot by its index; allocate builds a fresh RecycledImageBuffer over the same bytes
   * next time.
   */
  public void deallocate(RecycledImageBuffer buffer) throws Throwable {

    synchronized(inUse) {
      inUse[buffer.index()] = false;
      numInUse--;
    }

  }

}
