/*
 * Hands out reusable byte arrays from two pools, one for viewer callers and one for processor
 * callers. Each pool alternates between two slots that grow only when a larger size is requested.
 * All pool state is static, and both public methods synchronize on the shared instance from
 * getInstance. A caller gets arrays with getByteArrayWithSize and may drop a whole pool with
 * deallocateBuffer, after which the next request allocates again.
 */
package com.beltevik.fyuse;

import android.util.Log;

/**
 * manages 2 byte arrays per BufferType. once allocated the byte arrays will not get
 * reallocated with less size. they need to be deallocated.
 */
public class FyuseBufferManager
{
    private static final String TAG = "BufferManager";
    private static final boolean VERBOSE = false;

    /**
     * These are the type codes for both public methods; any value other than VIEWER_BUFFER selects
     * the processor pool.
     */
    public static int PROCESSOR_BUFFER = 0;
    public static int VIEWER_BUFFER = 1;

    // do not reallocate if smaller.
    private static int  processorBufferIndexToUse = 0;
    private static int  mProcessorBufferZeroSize = 0;
    private static byte[] mProcessorBufferZero = null;
    private static int  mProcessorBufferOneSize = 0;
    private static byte[] mProcessorBufferOne = null;

    private static int  viewerBufferIndexToUse = 0;
    private static int  mViewerBufferZeroSize = 0;
    private static byte[] mViewerBufferZero = null;
    private static int  mViewerBufferOneSize = 0;
    private static byte[] mViewerBufferOne = null;


    private static FyuseBufferManager mDataManager = null;
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private final static FyuseBufferManager instance = new FyuseBufferManager();


    public static FyuseBufferManager getInstance()
    {
        return instance;
    }

    // the byte[] to be returned and potentially allocated
    public synchronized byte[] getByteArrayWithSize(int size, int type)
    {
        byte[] b = null;
        if (type == VIEWER_BUFFER)
        {
            viewerBufferIndexToUse = viewerBufferIndexToUse == 0 ? 1 : 0;
            int s2 = viewerBufferIndexToUse == 0 ? mViewerBufferZeroSize : mViewerBufferOneSize;
            byte[] l = viewerBufferIndexToUse == 0 ? mViewerBufferZero : mViewerBufferOne;
            // A negative size throws NegativeArraySizeException only when this branch allocates;
            // if the slot exists, any size up to its length reuses it.
            if (l == null || size > s2)
            {
                if (VERBOSE)
                    Log.d(TAG, "NEW ByteArrayWithSize VIEWER : " + size + " prev " + s2 + " index " + viewerBufferIndexToUse);
                if (viewerBufferIndexToUse == 0)
                {
                    mViewerBufferZero = new byte[size];
                    mViewerBufferZeroSize = size;
                    b = mViewerBufferZero;
                }
                else
                {
                    mViewerBufferOne = new byte[size];
                    mViewerBufferOneSize = size;
                    b = mViewerBufferOne;
                }
            }
            // b is still null only when the current slot was big enough, so its existing array is
            // returned.
            if (b == null)      // the old
            {
                b = viewerBufferIndexToUse == 0 ? mViewerBufferZero : mViewerBufferOne;
            }
        }
        else
        {
            processorBufferIndexToUse = processorBufferIndexToUse == 0 ? 1 : 0;
            int s2 = processorBufferIndexToUse == 0 ? mProcessorBufferZeroSize : mProcessorBufferOneSize;
            byte[] l = processorBufferIndexToUse == 0 ? mProcessorBufferZero : mProcessorBufferOne;
            if (l == null || size > s2)
            {
                if (VERBOSE) Log.d(TAG, "NEW ByteArrayWithSize: " + size + " prev " + s2 + " index " + processorBufferIndexToUse);
                if (processorBufferIndexToUse == 0)
                {
                    mProcessorBufferZero = new byte[size];
                    mProcessorBufferZeroSize = size;
                    b = mProcessorBufferZero;
                }
                else {
                    mProcessorBufferOne = new byte[size];
                    mProcessorBufferOneSize = size;
                    b = mProcessorBufferOne;
                }
            }
            if (b == null)      // the old
            {
                if (VERBOSE) Log.d(TAG, "OLD ByteArrayWithSize: " + size + " prev " + s2 + " index " + processorBufferIndexToUse);
                b = processorBufferIndexToUse == 0 ? mProcessorBufferZero : mProcessorBufferOne;
            }
        }
        return b;

    }

    // explicit deallocation
    public synchronized void deallocateBuffer(int type)
    {

        // Clears both slots of the chosen pool and zeroes their sizes so the next request
        // allocates; the slot index is kept. Arrays already handed out stay usable by their
        // holders, but new requests get fresh arrays.
        if (type == VIEWER_BUFFER)
        {
            if (mViewerBufferOne != null)
            {
                if (VERBOSE) Log.d(TAG, "deallocateBuffer VIEWER_BUFFER ONE " + mViewerBufferOneSize);
                mViewerBufferOne = null;
            }
            mViewerBufferOneSize = 0;
            if (mViewerBufferZero != null)
            {
                if (VERBOSE) Log.d(TAG, "deallocateBuffer VIEWER_BUFFER ZERO " + mViewerBufferZeroSize);
                mViewerBufferZero = null;
            }
            mViewerBufferZeroSize = 0;
        }
        else
        {
            if (mProcessorBufferOne != null)
            {
                if (VERBOSE) Log.d(TAG, "deallocateBuffer PROCESSOR_BUFFER ONE " + mProcessorBufferOneSize);
                mProcessorBufferOne = null;
            }
            mProcessorBufferOneSize = 0;
            if (mProcessorBufferZero != null)
            {
                if (VERBOSE) Log.d(TAG, "deallocateBuffer PROCESSOR_BUFFER ZERO " + mProcessorBufferZeroSize);
                mProcessorBufferZero = null;
            }
            mProcessorBufferZeroSize = 0;
        }
    }

}
