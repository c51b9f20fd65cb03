package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.feed.HashTagActivity;
import com.beltevik.fyuse.feed.VolleyImageView;
import com.beltevik.fyuse.server.Data;
import com.beltevik.fyuse.server.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The feeds, through the Feed tab and the pages TabActivity pushes, against the server stand-in.
 * Graphics are native so that decoded and rounded images have real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        AppController.firstFeedResponse = null;
        account("ann", "");
        account("bob", "https://www.viewer.example/avatars/bob.jpg");
        server.data.sessions.put("token-ann", "ann@mail.example");
        AppController.getInstance().getSharedPreferences("AppController", Context.MODE_PRIVATE)
                .edit().putString("token", "token-ann").putString("username", "ann").commit();
    }

    private void account(String username, String thumb) throws Exception {
        server.data.accounts.put(username + "@mail.example", new JSONObject().put("email", username + "@mail.example")
                .put("username", username).put("display", username.toUpperCase()).put("thumb", thumb));
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static FeedFragment feedTab(ActivityController<TabActivity> tab) {
        return (FeedFragment) tab.get().getFragmentManager().findFragmentById(R.id.tabContent);
    }

    private static FeedFragment loaded(final FeedFragment feed, final int count) throws Exception {
        idleUntil(() -> feed.listAdapter != null && feed.listAdapter.getCount() == count);
        return feed;
    }

    private static String id(FeedFragment feed, int position) {
        return feed.listAdapter.getItem(position).fyuseId;
    }

    @Test
    public void feedTabListsTheServersEntriesNewestFirstAndPagesAtTheBottom() throws Exception {
        String[] added = new String[15];
        for (int i = 0; i < 15; i++) {
            added[i] = server.data.addFyuse("bob", "fyuse " + i).id;
        }
        final FeedFragment feed = loaded(feedTab(Robolectric.buildActivity(TabActivity.class).setup()), 12);
        assertEquals(added[14], id(feed, 0));
        assertEquals(added[3], id(feed, 11));
        assertEquals(1, feed.theListView.getFooterViewsCount());

        feed.theListView.setSelection(11);
        loaded(feed, 15);
        assertEquals(added[0], id(feed, 14));

        // The next page is empty: paging ends and the progress footer goes.
        feed.theListView.setSelection(14);
        idleUntil(() -> feed.theListView.getFooterViewsCount() == 0);
        assertEquals(15, feed.listAdapter.getCount());
        assertEquals(View.GONE, feed.feedView.findViewById(R.id.sadFace).getVisibility());
    }

    @Test
    public void pullToRefreshReplacesTheListWithTheNewestPage() throws Exception {
        server.data.addFyuse("bob", "old");
        FeedFragment feed = loaded(feedTab(Robolectric.buildActivity(TabActivity.class).setup()), 1);
        String newer = server.data.addFyuse("bob", "new").id;

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed.feedView.findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        loaded(feed, 2);
        assertEquals(newer, id(feed, 0));
        idleUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void signedInFeedShowsTheSplashScreensPrefetchedPageWithoutAskingAgain() throws Exception {
        String first = server.data.addFyuse("bob", "prefetched").id;
        Robolectric.buildActivity(SplashScreen.class).setup();
        idleUntil(() -> AppController.firstFeedResponse != null);
        server.data.addFyuse("bob", "added after the prefetch");

        FeedFragment feed = loaded(feedTab(Robolectric.buildActivity(TabActivity.class).setup()), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, feed.listAdapter.getCount());
        assertEquals(first, id(feed, 0));
        assertNull(AppController.firstFeedResponse);
    }

    @Test
    public void hashtagFeedListsOnlyItsEntriesAndItsButtonSubscribes() throws Exception {
        String beach = server.data.addFyuse("bob", "#Beach day").id;
        server.data.addFyuse("bob", "city lights #city");
        String sunset = server.data.addFyuse("bob", "sunset #beach").id;
        ActivityController<TabActivity> tab = Robolectric.buildActivity(TabActivity.class).setup();
        loaded(feedTab(tab), 3);

        Bundle args = new Bundle();
        args.putString("type", "hashtag");
        args.putString("hashtag", "beach");
        tab.get().segueWithArgs(args, "beach");
        shadowOf(Looper.getMainLooper()).idle();
        FeedFragment hashtag = loaded((FeedFragment) tab.get().getFragmentManager().findFragmentByTag("beach"), 2);
        assertEquals(sunset, id(hashtag, 0));
        assertEquals(beach, id(hashtag, 1));
        assertEquals("#beach", String.valueOf(((TextView) TabActivity.actionBarTitleView).getText()));

        final ImageButton button = TabActivity.actionBarRightButtonSecond;
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(R.drawable.m_add, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(R.drawable.m_check, shadowOf(button.getDrawable()).getCreatedFromResId());
        idleUntil(() -> {
            synchronized (server.data) {
                return server.data.subscriptions.containsKey("ann") && server.data.subscriptions.get("ann").contains("beach");
            }
        });

        // A hashtag page opened later asks the server and shows the check.
        tab.get().onBackPressed();
        tab.get().segueWithArgs(args, "beach again");
        shadowOf(Looper.getMainLooper()).idle();
        final FeedFragment again = loaded((FeedFragment) tab.get().getFragmentManager().findFragmentByTag("beach again"), 2);
        idleUntil(() -> again.isSubscribed);
        assertEquals(R.drawable.m_check, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Turned, the screen is made again from its saved state, and the page is still the hashtag's.
        tab.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        FeedFragment restored = loaded((FeedFragment) tab.get().getFragmentManager().findFragmentByTag("beach again"), 2);
        assertEquals(sunset, id(restored, 0));
    }

    @Test
    public void aRowShowsTheThumbnailAndTheOwnersRoundAvatar() throws Exception {
        server.data.addFyuse("bob", "red").thumb = Data.jpeg(0xFFFF0000);
        server.data.pictures.put("/avatars/bob.jpg", Data.jpeg(0xFF00FF00));
        final FeedFragment feed = loaded(feedTab(Robolectric.buildActivity(TabActivity.class).setup()), 1);
        // The list may bind its row again while the images load, so each look takes the row shown.
        final View[] row = new View[1];
        try {
            idleUntil(() -> (row[0] = feed.theListView.getChildAt(0)) != null
                    && thumbOf(row[0]).getBitmap() != null && avatarOf(row[0]) != null);
        } catch (AssertionError e) {
            throw new AssertionError(row[0] == null ? "no row" : "thumb " + thumbOf(row[0]).getBitmap() + ", avatar "
                    + ((ImageView) row[0].findViewById(R.id.profileImage)).getDrawable(), e);
        }
        assertEquals("BOB", String.valueOf(((TextView) row[0].findViewById(R.id.name)).getText()));
        assertEquals("red", String.valueOf(((TextView) row[0].findViewById(R.id.description)).getText()));
        int t = thumbOf(row[0]).getBitmap().getPixel(32, 32);
        assertTrue(Integer.toHexString(t), Color.red(t) > 200 && Color.green(t) < 60 && Color.blue(t) < 60);
        Bitmap round = avatarOf(row[0]);
        int centre = round.getPixel(32, 32);
        assertTrue(Integer.toHexString(centre), Color.green(centre) > 200 && Color.red(centre) < 60);
        assertEquals(0, Color.alpha(round.getPixel(0, 0)));
    }

    private static VolleyImageView thumbOf(View row) {
        return (VolleyImageView) row.findViewById(R.id.thumb);
    }

    /** The bitmap the row's owner picture shows, or null. */
    private static Bitmap avatarOf(View row) {
        Drawable shown = ((ImageView) row.findViewById(R.id.profileImage)).getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    @Test
    public void anEmptyFeedShowsItsEmptyState() throws Exception {
        final FeedFragment feed = feedTab(Robolectric.buildActivity(TabActivity.class).setup());
        idleUntil(() -> feed.feedView.findViewById(R.id.sadFace).getVisibility() == View.VISIBLE);
        assertEquals(0, feed.listAdapter.getCount());
    }

    @Test
    public void aFailedFetchSaysSoAndIsRetried() throws Exception {
        server.route("GET", "/api/1.4/data", request -> StubServer.Reply.error(500, "down"));
        final FeedFragment feed = feedTab(Robolectric.buildActivity(TabActivity.class).setup());
        idleUntil(() -> feed.getNuts() != null && feed.getNuts().getVisibility() == View.VISIBLE);

        server.reset();
        server.data.addFyuse("bob", "back");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        loaded(feed, 1);
        assertEquals(View.GONE, feed.getNuts().getVisibility());
    }

    @Test
    public void aFyuseLinkShowsThatFyuseAlone() throws Exception {
        server.data.addFyuse("bob", "other");
        String id = server.data.addFyuse("bob", "this one").id;
        server.data.addFyuse("bob", "newer");
        ActivityController<TabActivity> tab = Robolectric.buildActivity(TabActivity.class).setup();
        loaded(feedTab(tab), 3);

        tab.get().segueWithURI(new java.net.URI("https://www.app.example/v/" + id));
        shadowOf(Looper.getMainLooper()).idle();
        FeedFragment single = loaded((FeedFragment) tab.get().getFragmentManager().findFragmentByTag(id), 1);
        assertEquals(id, id(single, 0));
        assertEquals(0, single.theListView.getFooterViewsCount());
    }

    @Test
    public void aHashtagLinkOpensHashTagActivityTitledWithTheTag() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.beltevik.fyuse.feed.hashtag/sunset"));
        Intent resolved = new Intent(link).setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).getComponentInfo().getComponentName());
        assertEquals(HashTagActivity.class.getName(), resolved.getComponent().getClassName());
        HashTagActivity activity = Robolectric.buildActivity(HashTagActivity.class, resolved).setup().get();
        assertEquals("sunset", String.valueOf(activity.getTitle()));
    }
}
