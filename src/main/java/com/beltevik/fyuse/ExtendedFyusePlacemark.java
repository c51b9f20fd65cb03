/*
 * Adds a GPS time, held as a plain long that defaults to 0, to the placemark class it extends.
 */
package com.beltevik.fyuse;

import beltevik.vislib.FyusePlacemark;

public class ExtendedFyusePlacemark extends FyusePlacemark {
    long gpsTime = 0;
    public void setGpsTime(long gpsUtcTime) {
        gpsTime = gpsUtcTime;
    }
    public long getGpsTime() {
        return gpsTime;
    }
}
