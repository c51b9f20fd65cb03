package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.beltevik.fyuse.AppController.AppController;
import com.beltevik.fyuse.device.StandInDevice;
import com.beltevik.fyuse.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

/**
 * A fyuse playing in its feed cell follows the phone's tilt (the gyroscope, through
 * MotionManager) and a finger's swipe (GestureManager). Alone in its class: MotionManager keeps the sensor listener of the first phone
 * it saw for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerMotionTest {

    private final float[] tilt = {0}; // rad/s about the phone's horizontal axis

    /** Lets a second of the phone's time pass; the frame shown after each tenth of it. */
    private static int[] framesOverASecond(TweeningRenderer renderer) throws Exception {
        int[] frames = new int[10];
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            frames[i / 10] = renderer.pendingIndex0_;
        }
        return frames;
    }

    @Test
    public void aTiltOrASwipeMovesThePlayingFyuseThroughItsLoadedFrames() throws Exception {
        StubServer server = StubServer.start();
        StandInDevice.install(); // held still: its gyroscope says 0
        StandInDevice.setSweepRate(0);
        final SensorManager sensors = (SensorManager) AppController.getInstance().getSystemService(Context.SENSOR_SERVICE);
        final Sensor gyroscope = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).setValues(new float[]{tilt[0], 0, 0}).build(), gyroscope);
                new Handler(Looper.getMainLooper()).postDelayed(this, 10);
            }
        });
        System.loadLibrary("vislib_jni");
        server.data.addFyuse("bob", "hello");
        final View cell = ViewerTest.playingFeedRow(server);
        TweeningRenderer renderer = ViewerTest.find(cell, TweeningView.class).renderer_;

        // held still, the thumbnail frame stays; the cell holds the low-resolution slice, 20..39
        assertEquals(30, framesOverASecond(renderer)[9]);
        // (on a busy machine the motion thread may run late: a few more seconds are allowed)
        tilt[0] = 0.4f;
        int[] forward = framesOverASecond(renderer);
        for (int i = 0; i < 5 && forward[9] < 39; i++) {
            forward = framesOverASecond(renderer);
        }
        tilt[0] = -0.4f;
        int[] back = framesOverASecond(renderer);
        for (int i = 0; i < 5 && back[9] >= 30; i++) {
            back = framesOverASecond(renderer);
        }
        for (int i = 1; i < 10; i++) {
            assertTrue(forward[i] >= forward[i - 1]);
            assertTrue(back[i] <= back[i - 1]);
        }
        assertEquals(39, forward[9]); // stops at the last loaded frame
        assertTrue(back[9] < 30 && back[9] >= 20);

        // a finger drawn up the cell moves forward, drawn down moves back (this fyuse was taken
        // with the phone on its side, so its frames run along the cell's height)
        tilt[0] = 0;
        TweeningView player = ViewerTest.find(cell, TweeningView.class);
        int start = renderer.pendingIndex0_;
        long down = SystemClock.uptimeMillis();
        touch(player, down, MotionEvent.ACTION_DOWN, 200);
        for (int y = 190; y >= 100; y -= 10) {
            touch(player, down, MotionEvent.ACTION_MOVE, y);
        }
        int up = renderer.pendingIndex0_;
        for (int y = 110; y <= 300; y += 10) {
            touch(player, down, MotionEvent.ACTION_MOVE, y);
        }
        touch(player, down, MotionEvent.ACTION_UP, 300);
        assertTrue(start + " then " + up, up > start);
        assertTrue(up + " then " + renderer.pendingIndex0_, renderer.pendingIndex0_ < start);
    }

    /** A touch at height y in the middle of the view, then a fiftieth of a second. */
    private static void touch(View view, long downTime, int action, int y) throws Exception {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + 160, at[1] + y, 0));
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
