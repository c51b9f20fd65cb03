package com.beltevik.fyuse.helpers;

import static org.junit.Assert.assertEquals;

import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpToPixelsFollowsTheDensity() {
        assertEquals(72, UIHelper.convertDpToPixel(24));
    }

    @Test
    public void timeAgo() {
        long now = 1_700_000_000_000L;
        assertEquals("5 minutes ago", CustomDateUtils.getRelativeTimeSpanString(
                now - 5 * DateUtils.MINUTE_IN_MILLIS, now, 1L, 1, RuntimeEnvironment.getApplication()).toString());
        // A date a little ahead of the phone's clock reads as now, not as a time to come.
        assertEquals("0 seconds ago", CustomDateUtils.getRelativeTimeSpanString(
                now + 3000, now, 1L, 1, RuntimeEnvironment.getApplication()).toString());
    }
}
