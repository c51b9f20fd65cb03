package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.device.StandInDevice;
import com.beltevik.fyuse.events.EventDownloadSliceProgress;
import com.beltevik.fyuse.events.EventFyuseRemoved;
import com.beltevik.fyuse.events.EventProcessingComplete;
import com.beltevik.fyuse.server.Fyuse;
import com.beltevik.fyuse.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Content delivery: the feed's fyuses downloaded from the server stand-in by the agent's workers,
 * decoded by the device's H.264 decoder (the stand-in on openh264) and written as frames into the
 * cache, with the events the feed cells listen for.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    private StubServer server;
    private final Events events = new Events();

    /**
     * Records the events FeedDecider posts (the progress event object is reused, so its values are
     * copied as they come).
     */
    public static class Events {
        final List<Long> downloadedBytes = Collections.synchronizedList(new ArrayList<>());
        final List<String> processed = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> removed = Collections.synchronizedList(new ArrayList<>());

        public void onEvent(EventDownloadSliceProgress event) {
            downloadedBytes.add(event.bytes);
        }

        public void onEvent(EventProcessingComplete event) {
            processed.add(event.dpaWorkItem.fyuse.fyuseId);
        }

        public void onEvent(EventFyuseRemoved event) {
            removed.add(event.fyuseHash);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StandInDevice.install();
        AppController.firstFeedResponse = null;
        server.data.accounts.put("bob@mail.example", new JSONObject().put("email", "bob@mail.example")
                .put("username", "bob").put("display", "BOB").put("thumb", ""));
        server.data.sessions.put("token-bob", "bob@mail.example");
        AppController.getInstance().getSharedPreferences("AppController", Context.MODE_PRIVATE)
                .edit().putString("token", "token-bob").putString("username", "bob").commit();
        AppController.eventBus.register(events);
    }

    @After
    public void tearDown() {
        AppController.eventBus.unregister(events);
    }

    static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The Feed tab of a new TabActivity, once its list holds count entries. */
    static FeedFragment feed(int count) throws Exception {
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        final FeedFragment feed = (FeedFragment) tab.getFragmentManager().findFragmentById(R.id.tabContent);
        idleUntil(() -> feed.listAdapter != null && feed.listAdapter.getCount() == count);
        return feed;
    }

    @Test
    public void aFeedEntryIsDownloadedAndDecodedAtItsResolutionWithProgress() throws Exception {
        Fyuse sweep = server.data.addFyuse("bob", "sweep");
        final FyuseDescriptor fyuse = feed(1).listAdapter.getItem(0);
        idleUntil(() -> events.processed.contains(fyuse.fyuseId));

        // the feed plays the low-resolution slice (1, frames 20..39): only that file is fetched
        assertEquals(Arrays.asList("320x240base.mp4"), sweep.requests);
        assertEquals(Long.valueOf(sweep.lowResolutionSlice.length), events.downloadedBytes.get(events.downloadedBytes.size() - 1));
        assertEquals(DpaWorkItem.ItemState.PROCESSED,
                DownloadProcessAgent.getInstance().workItems(fyuse).get(0).itemState);
        for (int frame = 20; frame <= 39; frame++) {
            NativeImage image = NativeImage.loadNativeImageFromFile(fyuse.pathToNativeImage(frame, DpaWorkItem.Resolution.LOW));
            assertEquals(320, image.getWidth());
            assertEquals(240, image.getHeight());
            // the picture is the frame of the sweep that the server encoded (lossy, so nearly)
            byte[] expected = StandInDevice.frame(320, 240, 4 * frame);
            long difference = 0;
            for (int i = 0; i < 320 * 240; i++) {
                difference += Math.abs((image.getBytes().get(i) & 0xff) - (expected[i] & 0xff));
            }
            assertTrue("frame " + frame + " differs by " + difference / (320 * 240), difference / (320 * 240) < 8);
        }
        assertFalse(new File(fyuse.pathToNativeImage(40, DpaWorkItem.Resolution.LOW)).exists());
    }

    @Test
    public void aFailedDownloadIsRetriedThenGivenUp() throws Exception {
        Fyuse missing = server.data.addFyuse("bob", "no files");
        missing.lowResolutionSlice = null;
        final FyuseDescriptor fyuse = feed(1).listAdapter.getItem(0);
        idleUntil(() -> missing.requests.size() == DpaWorker.maxRequestsPerSlice);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(DpaWorker.maxRequestsPerSlice, missing.requests.size());
        assertTrue(DownloadProcessAgent.getInstance().workItems(fyuse).isEmpty());
        assertTrue(events.processed.isEmpty());
    }

    @Test
    public void overItsLimitTheCacheRemovesProcessedFyusesButNotTheOneOnScreen() throws Exception {
        server.data.addFyuse("bob", "oldest");
        server.data.addFyuse("bob", "older");
        server.data.addFyuse("bob", "newer");
        final FeedFragment feed = feed(3);
        final FyuseDescriptor top = feed.listAdapter.getItem(0);
        final FyuseDescriptor below = feed.listAdapter.getItem(2);
        idleUntil(() -> events.processed.containsAll(Arrays.asList(top.fyuseId, feed.listAdapter.getItem(1).fyuseId, below.fyuseId)));
        // the person scrolls down to the last row; under a limit below one fyuse the rows off screen
        // go and the one on screen stays
        feed.theListView.setSelection(2);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        long oneFyuse = directorySize(new File(top.pathToCache()));
        DownloadProcessAgent.getInstance().cacheManager.setCacheCapacityBytes(oneFyuse / 2, false);
        DownloadProcessAgent.getInstance().setCacheHasChanged(true);
        idleUntil(() -> events.removed.contains(top.hashCode));

        assertFalse(new File(top.pathToCache()).exists());
        assertTrue(new File(below.pathToNativeImage(20, DpaWorkItem.Resolution.LOW)).exists());
        assertFalse(events.removed.contains(below.hashCode));
    }

    private static long directorySize(File directory) {
        long size = 0;
        for (File file : directory.listFiles()) {
            size += file.length();
        }
        return size;
    }
}
