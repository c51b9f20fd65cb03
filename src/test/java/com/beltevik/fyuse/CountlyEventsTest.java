package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CountlyEventsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    /** CountlyEvents sends from its own thread: waits until the server holds that many events. */
    private List<JSONObject> awaitEvents(int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (server.data.analyticsEvents.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, server.data.analyticsEvents.size());
        return server.data.analyticsEvents;
    }

    @Test
    public void appEventsReachTheAnalyticsServerWithTheirSegmentation() throws Exception {
        CountlyEvents.registerTutorialVideoNamed("Intro");
        CountlyEvents.recordDeviceInfo();

        List<JSONObject> events = awaitEvents(2);
        assertEquals("TutorialVideoNamedIntro", events.get(0).getString("key"));
        assertEquals(1, events.get(0).getInt("count"));
        assertFalse(events.get(0).has("segmentation"));
        assertEquals("DeviceInfo", events.get(1).getString("key"));
        JSONObject segmentation = events.get(1).getJSONObject("segmentation");
        assertEquals(HardwareAbstractionLayer.getInstance().mCpuInfo, segmentation.getString("cpuinfo"));
        assertTrue(segmentation.getString("cpuinfo").startsWith("abi: "));
        assertEquals(AppController.getInstance().getUid(), events.get(1).getString("device_id"));
    }

    @Test
    public void eventsTheServerRefusedGoWithTheNextOne() throws Exception {
        final AtomicInteger refused = new AtomicInteger();
        server.route("POST", "/i", request -> {
            refused.incrementAndGet();
            return StubServer.Reply.error(500, "down");
        });
        CountlyEvents.registerLike();
        long end = System.currentTimeMillis() + 5000;
        while (refused.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, refused.get());
        assertTrue(server.data.analyticsEvents.isEmpty());

        server.reset();
        CountlyEvents.registerEcho();
        List<JSONObject> events = awaitEvents(2);
        assertEquals("FeedLikeAction", events.get(0).getString("key"));
        assertEquals("FeedEchoAction", events.get(1).getString("key"));
    }
}
