package com.beltevik.fyuse.helpers;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * "Time ago" texts for the activity, comment and message lists.
 */
public class CustomDateUtils {

    /**
     * The time relative to now, as the platform words it: 5 minutes before now gives
     * "5 minutes ago". A time past now (a server clock ahead of the phone's) counts as now.
     */
    public static CharSequence getRelativeTimeSpanString(long time, long now, long minResolution, int flags, Context context) {
        return DateUtils.getRelativeTimeSpanString(Math.min(time, now), now, minResolution, flags);
    }
}
