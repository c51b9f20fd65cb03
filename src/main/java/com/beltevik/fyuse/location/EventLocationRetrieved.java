package com.beltevik.fyuse.location;

import android.location.Location;

/**
 * Posted on AppController.eventBus by FyuseLocationService with the device's location (null when
 * no location provider is on) and the provider it came from.
 */
public class EventLocationRetrieved {
    public final Location locationInfo;
    public final String source;

    public EventLocationRetrieved(Location locationInfo, String source) {
        this.locationInfo = locationInfo;
        this.source = source;
    }
}
