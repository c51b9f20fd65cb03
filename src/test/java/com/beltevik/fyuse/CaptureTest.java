package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.beltevik.fyuse.Camera.CameraActivity;
import com.beltevik.fyuse.device.H264;
import com.beltevik.fyuse.device.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import com.beltevik.fyuse.device.ShadowStandInSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
// The camera preview's surface stand-in; kept off the other tests, where it would take the
// place of Robolectric's VideoView shadow.
@Config(shadows = ShadowStandInSurfaceView.class)
public class CaptureTest {

    private static final int WIDTH = 1280;
    private static final int HEIGHT = 720;

    @Before
    public void setUp() {
        StandInDevice.install();
    }

    /** Taps Capture in the tabs and opens the camera screen it starts. */
    private CameraActivity openCamera() {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        tabs.findViewById(R.id.tabCapture).performClick();
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        run(100);
        assertTrue(camera.findViewById(R.id.recordButton).isEnabled());
        return camera;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the device's time pass, at about its own pace: the camera stamps frames with the wall
     * clock.
     */
    private void run(long millis) {
        for (long t = 0; t < millis; t += StandInDevice.SENSOR_INTERVAL_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandInDevice.SENSOR_INTERVAL_MS));
            sleep(StandInDevice.SENSOR_INTERVAL_MS);
        }
    }

    private void runUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void record(CameraActivity camera, long millis) {
        camera.findViewById(R.id.recordButton).performClick();
        run(millis);
        camera.findViewById(R.id.recordButton).performClick();
    }

    @Test
    public void sweepBecomesAFyuseOfTheKeptFramesWithItsMagicAndMotion() throws Exception {
        final CameraActivity camera = openCamera();
        record(camera, 2000);
        // The recording is being finished: back waits.
        camera.onBackPressed();
        assertFalse(camera.isFinishing());
        runUntil(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        File dir = new File(IOHelper.getFyuseDirectory(),
                shadowOf(camera).getResultIntent().getStringExtra(CameraActivity.EXTRA_FYUSE_ID));

        // Each frame of the video is one the camera gave, in order.
        List<byte[]> frames = H264.decode(Files.readAllBytes(new File(dir, GlobalConstants.g_FYUSE_RAW).toPath()), WIDTH, HEIGHT);
        List<Integer> fed = StandInDevice.deliveredOffsets();
        Map<Integer, byte[]> pictures = new HashMap<>();
        List<Integer> kept = new ArrayList<>();
        int previous = -1;
        for (byte[] frame : frames) {
            int best = -1;
            double bestError = Double.MAX_VALUE;
            for (int j = previous + 1; j < fed.size(); j++) {
                byte[] picture = pictures.computeIfAbsent(fed.get(j), o -> StandInDevice.frame(WIDTH, HEIGHT, o));
                double error = meanSquaredError(frame, picture, 8);
                if (error < bestError) {
                    best = j;
                    bestError = error;
                }
            }
            assertTrue("frame " + kept.size() + " matches no frame fed", 10 * Math.log10(255 * 255 / bestError) > 30);
            kept.add(fed.get(best));
            previous = best;
        }
        assertTrue(frames.size() >= GlobalConstants.g_MIN_NUMBER_FRAMES);

        // The magic: frames, sizes (the camera has no 1080p preview: the 720p profile, the low
        // processed size), upright with the phone, a panorama sweeping down the camera's picture.
        FyuseClass fyuse = new FyuseClass();
        assertTrue(fyuse.readFromFilePath(dir.getPath()));
        assertEquals(frames.size(), fyuse.getNumberOfProcessedFrames());
        assertEquals(WIDTH, fyuse.getCameraSize().width, 0);
        assertEquals(HEIGHT, fyuse.getCameraSize().height, 0);
        assertEquals(GlobalConstants.g_PROCESSED_IMAGE_RESOLUTION_LOW.width, fyuse.getProcessedSize().width, 0);
        assertEquals(90, fyuse.getImageOrientation());
        assertFalse(fyuse.isConvex());
        assertEquals(0, fyuse.getSwipeDirectionX(), 0.05);
        assertEquals(1, fyuse.getSwipeDirectionY(), 0.05);

        // Motion: a line per frame with the gyroscope's rates, in time order.
        List<String> motion = Files.readAllLines(new File(dir, GlobalConstants.g_FYUSE_MOTION).toPath());
        assertEquals(frames.size(), motion.size());
        double time = -1;
        for (String line : motion) {
            String[] values = line.split(" ");
            assertTrue(Double.parseDouble(values[0]) > time);
            time = Double.parseDouble(values[0]);
            assertEquals(StandInDevice.getSweepRate(), Double.parseDouble(values[2]), 1e-6);
        }

        // The mesh: a line per frame; from the first frame to the second its nodes move up with
        // the scene.
        List<String> mesh = Files.readAllLines(new File(dir, GlobalConstants.g_INTERMEDIATE_STABILIZATION_DATA).toPath());
        assertEquals(frames.size(), mesh.size());
        String[] first = mesh.get(0).split(" ");
        String[] second = mesh.get(1).split(" ");
        assertEquals("0", first[0]);
        assertEquals("12", first[1]);
        double moved = (Double.parseDouble(first[2]) - Double.parseDouble(second[2])) * HEIGHT;
        assertEquals(kept.get(1) - kept.get(0), moved, 2);
    }

    @Test
    public void recordingWhileHeldStillIsDroppedAndTheCameraStaysReady() throws Exception {
        StandInDevice.setSweepRate(0);
        final CameraActivity camera = openCamera();
        List<String> before = Arrays.asList(new File(IOHelper.getFyuseDirectory()).list());
        record(camera, 1500);
        final TextView status = (TextView) camera.findViewById(R.id.cameraStatus);
        runUntil(() -> status.getText().toString().equals(camera.getString(R.string.camera_too_short)));
        assertFalse(camera.isFinishing());
        // Nothing is left but the scratch directory "temp" that IOHelper keeps beside the fyuses.
        List<String> added = new ArrayList<>(Arrays.asList(new File(IOHelper.getFyuseDirectory()).list()));
        added.removeAll(before);
        added.remove("temp");
        assertEquals(new ArrayList<String>(), added);
        assertTrue(camera.findViewById(R.id.recordButton).isEnabled());
    }

    /** Over every step-th pixel, luma and chroma (the picture I420, the reference NV21). */
    private static double meanSquaredError(byte[] i420, byte[] nv21, int step) {
        double sum = 0;
        int count = 0;
        int luma = WIDTH * HEIGHT;
        for (int y = 0; y < HEIGHT; y += step) {
            for (int x = 0; x < WIDTH; x += step) {
                double d = (i420[y * WIDTH + x] & 0xff) - (nv21[y * WIDTH + x] & 0xff);
                int c = (y / 2) * (WIDTH / 2) + x / 2;
                int vu = luma + (y / 2) * WIDTH + (x / 2) * 2;
                double u = (i420[luma + c] & 0xff) - (nv21[vu + 1] & 0xff);
                double v = (i420[luma + luma / 4 + c] & 0xff) - (nv21[vu] & 0xff);
                sum += d * d + u * u + v * v;
                count += 3;
            }
        }
        return sum / count;
    }
}
