package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import com.beltevik.fyuse.feed.FeedFullScreenActivity;
import com.beltevik.fyuse.helpers.MyClickableSpan;
import com.beltevik.fyuse.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The full-screen viewer of a feed entry, opened from the tab activity the way a feed cell opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    @Test
    public void feedEntryFullScreenShowsItAndItsHashtagOpensTheHashtagFeed() throws Exception {
        StubServer server = StubServer.start();
        System.loadLibrary("vislib_jni"); // as SplashScreen does at the app's start
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        FyuseDescriptor item = new FyuseDescriptor(server.data.addFyuse("bob", "at the #beach").entry("Bob", ""));
        Intent intent = new Intent(tab, FeedFullScreenActivity.class);
        intent.putExtra("SEGUE_FULL_FEED_SCREEN", item);
        tab.startActivityForResult(intent, 23978);

        ShadowActivity.IntentForResult started = shadowOf(tab).getNextStartedActivityForResult();
        FeedFullScreenActivity full = Robolectric.buildActivity(FeedFullScreenActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView caption = full.findViewById(R.id.fullscreen_caption);
        assertEquals("at the #beach", caption.getText().toString());
        assertEquals(1, ((android.view.ViewGroup) full.findViewById(R.id.fyuse_container)).getChildCount());

        MyClickableSpan[] spans = ((Spanned) caption.getText()).getSpans(0, caption.length(), MyClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(caption);
        assertTrue(full.isFinishing());
        assertEquals(23981, shadowOf(full).getResultCode());

        shadowOf(tab).receiveResult(started.intent, 23981, shadowOf(full).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Bundle args = tab.getFragmentManager().findFragmentByTag("beach").getArguments();
        assertEquals("hashtag", args.getString("type"));
        assertEquals("beach", args.getString("hashtag"));
    }
}
