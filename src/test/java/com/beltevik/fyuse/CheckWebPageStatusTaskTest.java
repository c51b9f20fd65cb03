package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.beltevik.fyuse.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckWebPageStatusTaskTest {

    private static final String PAGE = "https://www.app-host.example/api/explore_noscroll.html";

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    /** Runs the check as ExploreFragment does and waits for its answer on the main thread. */
    private static Boolean check(String url) throws Exception {
        final Boolean[] result = new Boolean[1];
        new CheckWebPageStatusTask(url, new CheckWebPageStatusTask.CheckWebPageStatusListener() {
            @Override
            public void onResult(Boolean ok) {
                result[0] = ok;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        for (int i = 0; i < 250 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result[0];
    }

    @Test
    public void servedPageIsOkAndMissingPageIsNot() throws Exception {
        assertEquals(Boolean.TRUE, check(PAGE + "?lang=en"));
        assertEquals(Boolean.FALSE, check("https://www.app-host.example/api/missing.html"));
    }
}
