package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The Feed tab's cells and the agent's work for them: which fyuse goes first, and the percentage
 * a cell shows while its fyuse is prepared. The agent stays paused (for the whole class, which runs
 * in a JVM of its own), so the work stays queued.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedCellTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        System.loadLibrary("vislib_jni"); // as SplashScreen does at the app's start
        server.data.accounts.put("ann@mail.example", new JSONObject().put("email", "ann@mail.example")
                .put("username", "ann").put("display", "ANN").put("thumb", ""));
        server.data.sessions.put("token-ann", "ann@mail.example");
        AppController.getInstance().getSharedPreferences("AppController", Context.MODE_PRIVATE)
                .edit().putString("token", "token-ann").putString("username", "ann").commit();
        pauseTheAgent();
    }

    private FeedFragment feed(int count) throws Exception {
        final FeedFragment feed = DeliveryTest.feed(count);
        DeliveryTest.idleUntil(() -> feed.theListView.findViewById(R.id.feedImageView) != null);
        return feed;
    }

    /** Pausing waits for the workers, whose replies come on this (the main) thread. */
    static void pauseTheAgent() throws Exception {
        Thread pausing = new Thread(DownloadProcessAgent.getInstance()::pauseAgent);
        pausing.start();
        DeliveryTest.idleUntil(() -> !pausing.isAlive());
    }

    private static int priority(FyuseDescriptor fyuse) {
        return DownloadProcessAgent.getInstance().workItems(fyuse).get(0).priority();
    }

    @Test
    public void aCellScrolledOffLosesPriorityToTheVisibleOne() throws Exception {
        for (int i = 0; i < 4; i++) {
            server.data.addFyuse("bob", "fyuse " + i);
        }
        final FeedFragment feed = feed(4);
        final FyuseDescriptor top = feed.listAdapter.getItem(0);
        final FyuseDescriptor next = feed.listAdapter.getItem(1);
        DeliveryTest.idleUntil(() -> priority(top) > priority(next));

        feed.theListView.setSelection(1);
        DeliveryTest.idleUntil(() -> priority(next) > priority(top));
        assertEquals(DownloadProcessAgent.getInstance().getHighestPriority(), priority(next));
    }

    /**
     * The cell's percentage: the download fills the first half, the decoding of the slice's
     * frames the second (the worker's reports through the agent's listener, as FeedDecider posts
     * them).
     */
    @Test
    public void theCellShowsTheDownloadThenTheDecodingPercentage() throws Exception {
        server.data.addFyuse("bob", "sweep");
        final FeedFragment feed = feed(1);
        final TextView percent = feed.theListView.findViewById(R.id.percent);
        FyuseDescriptor fyuse = feed.listAdapter.getItem(0);
        DpaWorkItem item = DownloadProcessAgent.getInstance().workItems(fyuse).get(0);
        DpaWorkItemListener worker = DownloadProcessAgent.getInstance().getListener();

        worker.onDownloadSliceProgress(item, 1, fyuse.slices.get(1).lowResolutionLength / 2);
        DeliveryTest.idleUntil(() -> "25%".contentEquals(percent.getText()));
        assertTrue(percent.isShown());
        worker.onProcessingSliceProgress(item, 1, 30); // frame 30 of 20..39
        DeliveryTest.idleUntil(() -> "76%".contentEquals(percent.getText()));
    }
}
