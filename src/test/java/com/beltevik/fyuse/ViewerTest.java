package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.device.StandInDevice;
import com.beltevik.fyuse.feed.FeedFullScreenActivity;
import com.beltevik.fyuse.feed.FeedImageView;
import com.beltevik.fyuse.helpers.MyClickableSpan;
import com.beltevik.fyuse.server.Fyuse;
import com.beltevik.fyuse.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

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
        ActivityController<FeedFullScreenActivity> fullScreen = Robolectric.buildActivity(FeedFullScreenActivity.class, started.intent).setup();
        FeedFullScreenActivity full = fullScreen.get();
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
        fullScreen.pause().stop().destroy();
    }

    private static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Ann is signed in; the Feed tab's first row, once it plays its fyuse (one the server holds). */
    static FeedImageView playingFeedRow(StubServer server) throws Exception {
        server.data.accounts.put("ann@mail.example", new JSONObject().put("email", "ann@mail.example")
                .put("username", "ann").put("display", "ANN").put("thumb", ""));
        server.data.sessions.put("token-ann", "ann@mail.example");
        AppController.getInstance().getSharedPreferences("AppController", Context.MODE_PRIVATE)
                .edit().putString("token", "token-ann").putString("username", "ann").commit();
        TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
        final FeedFragment feed = (FeedFragment) tab.getFragmentManager().findFragmentById(R.id.tabContent);
        idleUntil(() -> feed.theListView != null && feed.theListView.findViewById(R.id.feedImageView) != null);
        final FeedImageView cell = feed.theListView.findViewById(R.id.feedImageView);
        idleUntil(() -> find(cell, TweeningView.class) != null && find(cell, TweeningView.class).getVisibility() == View.VISIBLE);
        return cell;
    }

    /** The view of a class inside a view, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The Feed tab's row plays its fyuse once the agent decoded its low-resolution slice (the
     * thumbnail frame first); a tap opens it full screen, which fetches the high-resolution slices.
     */
    @Test
    public void aFeedRowPlaysItsFyuseAndATapOpensItFullScreenWithTheHighResolutionSlices() throws Exception {
        StubServer server = StubServer.start();
        StandInDevice.install();
        System.loadLibrary("vislib_jni");
        final Fyuse hello = server.data.addFyuse("bob", "hello");
        final FeedImageView cell = playingFeedRow(server);
        TabActivity tab = (TabActivity) cell.getContext();
        idleUntil(cell::hasOnClickListeners);
        TweeningRenderer player = find(cell, TweeningView.class).renderer_;
        assertEquals(30, player.pendingIndex0_);
        assertEquals(320, player.pendingImage0_.getWidth());
        assertEquals(Arrays.asList("320x240base.mp4"), hello.requests);

        cell.performClick();
        ShadowActivity.IntentForResult started = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(FeedFullScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(hello.id, ((FyuseDescriptor) started.intent.getSerializableExtra("SEGUE_FULL_FEED_SCREEN")).fyuseId);
        idleUntil(() -> hello.requests.size() == 4);
        assertEquals(Arrays.asList("320x240base.mp4", "fyuse_h264_0.mp4", "fyuse_h264_1.mp4", "fyuse_h264_2.mp4"), hello.requests);
    }

    /**
     * Between two frames the renderer draws both: image0 with weight alpha0 and image1 with the
     * rest (FyuseImageBundle hands it 1 - alpha0), each warped by its own transform; where only
     * one covers the view, that one shows.
     */
    @Test
    public void betweenTwoFramesTheRendererBlendsBothByTheirWeightsEachUnderItsWarp() {
        FyuseImageBundle bundle = new FyuseImageBundle();
        bundle.image0 = new FyuseImage(solid(Color.RED));
        bundle.image1 = new FyuseImage(solid(Color.BLUE));
        bundle.idx0 = 3;
        bundle.idx1 = 4;
        bundle.alpha0 = 0.75f;
        bundle.alpha1 = 0.25f;
        bundle.trans1 = CGHelpers.CGAffineTransformMakeTranslation(8, 0); // half the image to the right
        TweeningRenderer renderer = new TweeningRenderer();
        renderer.initialize();
        GLES20.glViewport(0, 0, 64, 64);
        renderer.onSurfaceChanged(64, 64);
        bundle.uploadToPending(renderer, "f");
        renderer.render();

        int left = pixel(16, 32), right = pixel(48, 32);
        assertEquals(255, Color.red(left), 2);
        assertEquals(0, Color.blue(left), 2);
        assertEquals(191, Color.red(right), 2);
        assertEquals(64, Color.blue(right), 2);
    }

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int pixel(int x, int y) {
        ByteBuffer rgba = ByteBuffer.allocateDirect(4);
        GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        return Color.rgb(rgba.get(0) & 0xff, rgba.get(1) & 0xff, rgba.get(2) & 0xff);
    }
}
