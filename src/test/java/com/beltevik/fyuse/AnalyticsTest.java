package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.FyuseCountly.FyuseCountly;
import com.beltevik.fyuse.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics client as CountlyEvents calls it (CountlyEvents itself is not in the build yet).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @Test
    public void eventReachesTheAnalyticsServerWithItsSegmentation() throws Exception {
        Map<String, String> segmentation = new HashMap<String, String>();
        segmentation.put("hardware", "Board X");
        segmentation.put("mime", "video/raw");
        FyuseCountly.sharedInstance().recordEvent("DeviceInfo", segmentation, 1);

        assertEquals(1, server.data.analyticsEvents.size());
        JSONObject event = server.data.analyticsEvents.get(0);
        assertEquals("DeviceInfo", event.getString("key"));
        assertEquals(1, event.getInt("count"));
        assertEquals("Board X", event.getJSONObject("segmentation").getString("hardware"));
        assertEquals("video/raw", event.getJSONObject("segmentation").getString("mime"));
        assertEquals(AppController.getInstance().getUid(), event.getString("device_id"));
    }

    @Test
    public void eventsTheServerRefusedGoWithTheNextOne() throws Exception {
        server.route("POST", "/i", request -> StubServer.Reply.error(500, "down"));
        FyuseCountly.sharedInstance().recordEvent("FeedLikeAction", null, 1);
        assertTrue(server.data.analyticsEvents.isEmpty());

        server.reset();
        FyuseCountly.sharedInstance().recordEvent("FeedEchoAction", null, 1);
        assertEquals(2, server.data.analyticsEvents.size());
        assertEquals("FeedLikeAction", server.data.analyticsEvents.get(0).getString("key"));
        assertEquals("FeedEchoAction", server.data.analyticsEvents.get(1).getString("key"));
    }
}
