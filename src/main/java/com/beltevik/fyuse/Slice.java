/*
 * Serializable holder of three ints, start, end and sliceNo, set by its constructor.
 */
package com.beltevik.fyuse;

import java.io.Serializable;

class Slice implements Serializable {
    int start;
    int end;
    int sliceNo;

    public Slice(int start, int end, int sliceNo) {
        this.start=start;
        this.end=end;
        this.sliceNo=sliceNo;
    }
}
