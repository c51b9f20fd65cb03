package com.beltevik.fyuse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ABTestingTest {

    /** A new process: the singleton is gone, the preferences stay. */
    private static void restart() throws Exception {
        Field instance = ABTesting.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        restart();
    }

    @Test
    public void flagsSetAreReadBackAfterARestartUntilCleared() throws Exception {
        ABTesting.getInstance().setTestFlags("newFeed;bigThumbs;");
        restart();
        assertTrue(ABTesting.getInstance().testFlagIsSet("newFeed"));
        assertTrue(ABTesting.getInstance().testFlagIsSet("bigThumbs"));
        assertFalse(ABTesting.getInstance().testFlagIsSet("oldFeed"));

        ABTesting.getInstance().setTestFlags(null);
        restart();
        assertFalse(ABTesting.getInstance().testFlagIsSet("newFeed"));
    }
}
