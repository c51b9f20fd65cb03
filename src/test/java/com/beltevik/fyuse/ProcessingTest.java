package com.beltevik.fyuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.beltevik.fyuse.Camera.CameraActivity;
import com.beltevik.fyuse.Camera.CameraProcessor;
import com.beltevik.fyuse.Camera.MotionData;
import com.beltevik.fyuse.MJPEGUtils.MJPEGUtility;
import com.beltevik.fyuse.device.StandInDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import beltevik.vislib.VisualizationMeshStorage;

/** Processing a recorded fyuse into the frames the viewer reads (FyuseProcessor, as the gallery calls it). */
@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {

    private static final int W = 320, H = 240;
    private TabActivity tabs;
    private final List<Integer> previewFrames = new ArrayList<>();
    private volatile String result;

    @Before
    public void setUp() {
        StandInDevice.install();
        tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
    }

    /**
     * The app keeps its fyuse directory (IOHelper) and FileProvider its roots for the life of the
     * process; Robolectric gives each test its own files directory, so both start again here.
     */
    private static void useThisTestsDirectory() {
        try {
            java.lang.reflect.Field directory = IOHelper.class.getDeclaredField("fyuse_directory");
            directory.setAccessible(true);
            directory.set(null, null);
            IOHelper.setFilesDirectory(RuntimeEnvironment.getApplication().getFilesDir());
            java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records a sweep over a scene of random blocks the way the camera screen does: kept frames into the encoder, the rest written by CameraProcessor. */
    static String record(String id) {
        useThisTestsDirectory();
        File dir = new File(IOHelper.getFyuseDirectory(), id);
        dir.mkdirs();
        byte[] scene = new byte[W * 4 * H];
        Random random = new Random(1);
        for (int by = 0; by < H; by += 16) for (int bx = 0; bx < W * 4; bx += 16) {
            byte v = (byte) (30 + random.nextInt(200));
            for (int y = by; y < by + 16; y++) for (int x = bx; x < bx + 16; x++) scene[y * W * 4 + x] = v;
        }
        CameraProcessor processor = new CameraProcessor(W, H, false, 90, 60f, new MotionData(), dir.getPath());
        VideoEnc encoder = new VideoEnc();
        encoder.createEncoder(new File(dir, GlobalConstants.g_FYUSE_RAW).getPath(), W, H, 1000000, 30);
        processor.startRecording();
        for (int i = 0; i < 12; i++) {
            byte[] nv21 = new byte[W * H * 3 / 2];
            for (int y = 0; y < H; y++) System.arraycopy(scene, y * W * 4 + i * 12, nv21, y * W, W);
            for (int j = W * H; j < nv21.length; j++) nv21[j] = (byte) 128;
            if (processor.onPreviewFrame(nv21, 90, false, i * 200L)) {
                encoder.encodeFrame(nv21, W, H, W, false);
            }
        }
        processor.stopRecording();
        encoder.destroyEncoder();
        assertTrue(processor.getNumberOfKeptFrames() > 2);
        return dir.getPath();
    }

    /**
     * The camera screen answers the Capture tab with a recording: the tab processes it, then starts
     * the viewer, whose intent is returned.
     */
    static Intent processedFromTheCaptureTab(TabActivity tabs, String id) {
        tabs.findViewById(R.id.tabCapture).performClick();
        Intent camera = shadowOf(tabs).getNextStartedActivity();
        shadowOf(tabs).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(CameraActivity.EXTRA_FYUSE_ID, id));
        for (int i = 0; i < 1800 && shadowOf(tabs).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return shadowOf(tabs).getNextStartedActivity();
    }

    private void process(String id) {
        FyuseClass fyuse = new FyuseClass();
        fyuse.readFromFilePath(IOHelper.getFyuseDirectory() + File.separator + id);
        new FyuseProcessor(tabs, false).processEntry(fyuse, IOHelper.getFyuseDirectory(), id, GlobalConstants.g_FYUSE_RAW,
                GlobalConstants.g_FYUSE_MJPEG, GlobalConstants.g_FYUSE_MJPEG_INDEX, new ProcessingCallback() {
                    public void onProcessingFinished(String status) { result = status; }
                    public void onProcessingFinished(String status, int slice) { result = status; }
                    public void onProcessingFinished(String status, String fyuseId) { result = status; }
                    public void onProgress(int current, int total) { }
                    public void onProgress(int current, int total, String fyuseId) { }
                    public void onProgress(int current, int total, String fyuseId, Bitmap image, VisualizationMeshStorage mesh, int frame) {
                        assertEquals(W, image.getWidth());
                        previewFrames.add(frame);
                    }
                });
        for (int i = 0; i < 600 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Test
    public void aRecordedFyuseIsProcessedIntoFramesTheViewerReads() {
        String dir = record("20261217_120000");
        process("20261217_120000");
        assertEquals("Success", result);
        FyuseClass fyuse = new FyuseClass();
        fyuse.readFromFilePath(dir);
        int frames = fyuse.getNumberOfProcessedFrames();
        assertEquals(frames, previewFrames.size());
        // the movie and its index, as the gallery checks and the viewer's JPEGFrameExtractor loads them
        MJPEGUtility.MJPEGIndexTable index = MJPEGUtility.loadIndexTable(dir + File.separator + GlobalConstants.g_FYUSE_MJPEG_INDEX);
        assertEquals(frames, index.numberOfFrames);
        assertTrue(new File(dir, GlobalConstants.g_FYUSE_MJPEG).length() > 0);
        assertTrue(new File(dir, GlobalConstants.g_TWEENING_DATA_FILE).exists());
        Bitmap last = BitmapFactory.decodeFile(dir + File.separator + (frames - 1) + "_H.jpeg");
        assertEquals(H, last.getHeight());
    }

    @Test
    public void aDamagedRecordingFails() throws Exception {
        String dir = record("20261217_130000");
        try (FileOutputStream out = new FileOutputStream(new File(dir, GlobalConstants.g_FYUSE_RAW))) {
            out.write(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        }
        process("20261217_130000");
        assertEquals("Failure", result);
        assertTrue(!new File(dir, GlobalConstants.g_FYUSE_MJPEG_INDEX).exists()
                || MJPEGUtility.loadIndexTable(dir + File.separator + GlobalConstants.g_FYUSE_MJPEG_INDEX).numberOfFrames == 0);
    }

    /**
     * A capture the camera screen hands the Capture tab is processed, then gets its still in the
     * phone's gallery, indexed in the media store and in the provider other apps read, and copies
     * of it as its thumbnails (the small one is what the local lists show).
     */
    @Test
    public void aCaptureGetsItsThumbnailsAndItsStillInThePhonesGallery() {
        String dir = record("20261217_140000");
        assertEquals(FullScreenActivity.class.getName(), processedFromTheCaptureTab(tabs, "20261217_140000").getComponent().getClassName());
        String still = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_20261217_140000.jpg").getPath();
        assertEquals(new File(still).length(), new File(dir, GlobalConstants.g_THUMBNAIL).length());
        assertEquals(W, BitmapFactory.decodeFile(dir + File.separator + GlobalConstants.g_THUMBNAIL_SMALL).getWidth());
        Cursor media = tabs.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.ORIENTATION}, MediaStore.Images.Media.DATA + " = ?", new String[]{still}, null);
        assertEquals(1, media.getCount());
        Cursor provider = tabs.getContentResolver().query(Uri.parse("content://com.beltevik.fyuse.contentprovider"),
                null, null, null, null);
        assertTrue(provider.moveToFirst());
        assertEquals(still, provider.getString(provider.getColumnIndex("THUMBNAIL_PATHS")));
    }
}
