package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppController.firstFeedResponse = null;
    }

    private void signIn() {
        AppController.getInstance().getSharedPreferences("AppController", Context.MODE_PRIVATE)
                .edit().putString("token", "token-1").putString("username", "ann").commit();
    }

    /** Idles the main looper until the splash screen starts the next activity, or the time is up. */
    private Intent waitForNextActivity(ActivityController<SplashScreen> splash, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void newUserIsHandedToTabActivityAfterOneSecond() throws Exception {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        assertNotNull(splash.get().findViewById(R.id.splashImage));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertNull(AppController.firstFeedResponse);
    }

    @Test
    public void signedInUserGetsTheFirstFeedPageBeforeTheHandOver() throws Exception {
        String id = server.data.addFyuse("ann", "first").id;
        signIn();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = waitForNextActivity(splash, 2500);
        assertNotNull("handed over before the 3000 ms timeout", next);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, AppController.firstFeedResponse.getJSONArray("entries").getJSONObject(0).getString("a"));
    }

    @Test
    public void failedFetchHandsOverAtOnce() throws Exception {
        server.route("GET", "/api/1.4/data", request -> StubServer.Reply.error(500, "down"));
        signIn();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        Intent next = waitForNextActivity(splash, 2500);
        assertNotNull(next);
        assertNull(AppController.firstFeedResponse);
    }

    @Test
    public void theHandOverHappensOnceAndNotAfterTheUserLeft() throws Exception {
        // Left with back before the second is over: nothing opens.
        ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
        left.get().finish();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        // The first feed page comes after the timeout has handed over: no second TabActivity.
        final CountDownLatch late = new CountDownLatch(1);
        server.route("GET", "/api/1.4/data", request -> {
            late.await();
            return StubServer.Reply.json(new JSONObject().put("entries", new JSONArray()));
        });
        signIn();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        late.countDown();
        assertNull(waitForNextActivity(splash, 1500));
    }
}
