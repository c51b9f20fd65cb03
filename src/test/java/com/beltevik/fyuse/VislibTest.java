package com.beltevik.fyuse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beltevik.vislib.FloatVec;
import beltevik.vislib.FyuseSize;
import beltevik.vislib.FyuseSlice;
import beltevik.vislib.FyuseSliceVec;
import beltevik.vislib.FyuseWrapper;
import beltevik.vislib.IMUData;
import beltevik.vislib.ImuUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The vision library (vislib_jni) through the app's vislib classes. */
@RunWith(RobolectricTestRunner.class)
public class VislibTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = folder.newFolder("fyuse-1");
        // GlobalConstants loads the library, as at the app's start.
        assertEquals("fyuse.magic", GlobalConstants.g_FYUSE_MAGIC);
    }

    private static FyuseSlice slice(int start, int end, String mjpeg) {
        FyuseSlice s = new FyuseSlice();
        s.setStart_frame(start);
        s.setEnd_frame(end);
        s.setMjpeg_file_name(mjpeg);
        return s;
    }

    private void write(String name, String text) throws Exception {
        try (PrintWriter out = new PrintWriter(new File(dir, name), "UTF-8")) {
            out.print(text);
        }
    }

    private static FloatVec floats(float... values) {
        FloatVec v = new FloatVec();
        for (float x : values) {
            v.add(x);
        }
        return v;
    }

    @Test
    public void sliceVecHoldsReturnsAndReplacesSlices() {
        FyuseSliceVec slices = new FyuseSliceVec();
        FyuseSlice first = slice(0, 74, "fyuse_mjpeg_slice0.mp4");
        slices.add(first);
        slices.add(slice(75, 149, "fyuse_mjpeg_slice1.mp4"));
        first.setStart_frame(5); // the vector holds its own copy
        assertEquals(2, slices.size());
        assertEquals(0, slices.get(0).getStart_frame());
        assertEquals("fyuse_mjpeg_slice1.mp4", slices.get(1).getMjpeg_file_name());
        assertEquals(149, slices.get(1).getEnd_frame());

        slices.set(0, slice(10, 20, "other.mp4"));
        assertEquals(10, slices.get(0).getStart_frame());
        assertEquals("other.mp4", slices.get(0).getMjpeg_file_name());
        try {
            slices.get(2);
            fail("index 2 of 2");
        } catch (IndexOutOfBoundsException expected) {
        }
        slices.clear();
        assertTrue(slices.isEmpty());
    }

    @Test
    public void angleAxisOfKnownRotations() {
        FloatVec out = new FloatVec();
        // a third of a turn about (1,1,1): x -> y -> z -> x
        FyuseWrapper.getAngleAxis(floats(0, 0, 1, 1, 0, 0, 0, 1, 0), out);
        float k = (float) (1 / Math.sqrt(3));
        assertEquals(4, out.size());
        assertArrayEquals(new float[] {(float) (2 * Math.PI / 3), k, k, k},
                new float[] {out.get(0), out.get(1), out.get(2), out.get(3)}, 1e-5f);
        // half a turn about x, where the angle's cosine alone cannot give the axis
        FyuseWrapper.getAngleAxis(floats(1, 0, 0, 0, -1, 0, 0, 0, -1), out);
        assertEquals(Math.PI, out.get(0), 1e-5);
        assertEquals(1, Math.abs(out.get(1)), 1e-5);
        try {
            FyuseWrapper.getAngleAxis(floats(1, 0, 0, 1), out);
            fail("not a rotation matrix");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void uniformRotationIntervalsFollowTheSweepNotTheFrameCount() throws Exception {
        // Turning about y at 1 rad/s (and about x at 3 rad/s): frames 0..4 every 0.25 s, then
        // frames 5..20 every 1/16 s, so the sweep of 2 rad is half done at frame 4.
        StringBuilder motion = new StringBuilder();
        for (int i = 0; i <= 20; i++) {
            double t = i <= 4 ? i * 0.25 : 1.0 + (i - 4) / 16.0;
            motion.append(t).append(" 3 1 0\n");
        }
        write(GlobalConstants.g_FYUSE_MOTION, motion.toString());
        FyuseClass fyuse = new FyuseClass();
        fyuse.setNumberOfProcessedFrames(21);
        IMUData imu = new IMUData();
        imu.loadFromFile(new File(dir, GlobalConstants.g_FYUSE_MOTION).getPath());

        assertArrayEquals(new int[] {0, 2, 4, 12, 20}, ImuUtils.frameIndicesForUniformRotationIntervals(fyuse, imu, 1, 4));
        fyuse.setStartFrame(4);
        assertArrayEquals(new int[] {4, 12, 20}, ImuUtils.frameIndicesForUniformRotationIntervals(fyuse, imu, 1, 2));
    }

    private FyuseClass tweenedFyuse() {
        FyuseClass fyuse = new FyuseClass();
        fyuse.setNumberOfProcessedFrames(10);
        fyuse.setEndFrame(9);
        fyuse.setCameraSize(new FyuseSize(1920, 1080));
        fyuse.setProcessedSize(new FyuseSize(960, 540));
        return fyuse;
    }

    @Test
    public void blendingBetweenTwoFramesWeighsAndWarpsBoth() throws Exception {
        // Each frame is the one before moved 40 camera pixels right, 20 at the processed size.
        StringBuilder tween = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            tween.append(i).append(" 1 0 40 0 1 0\n");
        }
        write(GlobalConstants.g_TWEENING_DATA_FILE, tween.toString());
        assertTrue(tweenedFyuse().writeToFile(dir.getPath(), GlobalConstants.g_FYUSE_MAGIC));

        BeltevikFrameBlender blender = new BeltevikFrameBlender(dir.getPath(), null);
        assertTrue(blender.loadedSuccessfully());
        BlendingInformation b = blender.queryBlendingInfoForFrameId(3.25f);
        assertEquals(3, b.frame_id_0);
        assertEquals(4, b.frame_id_1);
        assertEquals(0.75f, b.alpha_0, 1e-6f);
        assertEquals(1f, b.alpha_0 + b.alpha_1, 1e-6f);
        assertEquals(5, b.transform_0.tx, 1e-4);   // a quarter of the way forward
        assertEquals(-15, b.transform_1.tx, 1e-4); // three quarters of the way back
        assertEquals(1, b.transform_0.a, 1e-6);
        assertEquals(0, b.transform_0.ty, 1e-6);

        assertNull("no transform after the last frame", blender.queryBlendingInfoForFrameId(9.5f));
    }

    @Test
    public void blendingUsesTheDataOffsetAndClosesTheLoop() throws Exception {
        write(GlobalConstants.g_TWEENING_DATA_FILE, "0 1 0 40 0 1 0\n7 1 0 -80 0 1 0\n");
        FyuseClass fyuse = tweenedFyuse();
        fyuse.setStabilizationDataFrameOffset(2); // the file's frame 0 is frame 2
        BeltevikFrameBlender blender = new BeltevikFrameBlender(dir.getPath(), fyuse);

        assertNull(blender.queryBlendingInfoForFrameId(0.5f));
        assertEquals(10, blender.queryBlendingInfoForFrameId(2.5f).transform_0.tx, 1e-4);
        assertEquals(10, blender.queryBlendingInfoForFrameId(9.5f).frame_id_1);
        blender.setLoopClosed(true); // after the last frame 9 comes the first, 0
        BlendingInformation wrap = blender.queryBlendingInfoForFrameId(9.5f);
        assertEquals(9, wrap.frame_id_0);
        assertEquals(0, wrap.frame_id_1);
        assertEquals(-20, wrap.transform_0.tx, 1e-4);
    }

    @Test
    public void magicFileReadsBackTheSameValues() throws Exception {
        FyuseClass fyuse = new FyuseClass();
        fyuse.setStartFrame(3);
        fyuse.setEndFrame(117);
        fyuse.setNumberOfProcessedFrames(120);
        fyuse.setThumbnailIndex(60);
        fyuse.setWhetherRecordedWithFrontCamera(true);
        fyuse.setDirectionX(-1f);
        fyuse.setDirectionY(0.25f);
        fyuse.setCurvature(-0.5f);
        fyuse.setGravityX(1f);
        fyuse.setGravityY(0f);
        fyuse.setStabilizationDataFrameOffset(2);
        fyuse.setProcessedSize(new FyuseSize(1280, 720));
        fyuse.setCameraSize(new FyuseSize(1920, 1080));
        fyuse.addSlice(slice(3, 77, "fyuse_mjpeg_slice0.mp4"));
        fyuse.addSlice(slice(78, 117, "fyuse_mjpeg_slice1.mp4"));
        fyuse.setSelectedFilterID("Boudelaire");
        assertTrue(fyuse.writeToFile(dir.getPath(), GlobalConstants.g_FYUSE_MAGIC));

        FyuseClass read = new FyuseClass();
        assertTrue(read.readFromFilePath(dir.getPath()));
        assertEquals(3, read.getStartFrame());
        assertEquals(117, read.getEndFrame());
        assertEquals(120, read.getNumberOfProcessedFrames());
        assertEquals(60, read.getThumbnailIndex());
        assertTrue(read.wasRecordedUsingFrontCamera());
        assertEquals(-1f, read.getSwipeDirectionX(), 0f);
        assertEquals(0.25f, read.getSwipeDirectionY(), 0f);
        assertFalse(read.isConvex());
        assertEquals(1f, read.getGravityX(), 0f);
        assertEquals(0f, read.getGravityY(), 0f);
        assertEquals(90, read.getImageOrientation());
        assertEquals(2, read.getStabilizationDataFrameOffset());
        assertEquals(1280, read.getProcessedSize().width, 0);
        assertEquals(720, read.getProcessedSize().height, 0);
        assertEquals(1080, read.getCameraSize().height, 0);
        assertEquals(2, read.getNumberOfSlices());
        assertEquals(78, read.getSlice(1).getStart_frame());
        assertEquals("fyuse_mjpeg_slice1.mp4", read.getSlice(1).getMjpeg_file_name());

        // the keys of a feed entry's magic, as the feed reads them
        JSONObject fy = new JSONObject(new String(Files.readAllBytes(new File(dir, GlobalConstants.g_FYUSE_MAGIC).toPath()),
                StandardCharsets.UTF_8));
        assertEquals(78, fy.getJSONArray("s").getJSONArray(1).getInt(1));
        assertEquals("Boudelaire", fy.getString("selected_filter_id"));

        assertFalse(new FyuseClass().readFromFilePath(folder.newFolder("empty").getPath()));
    }
}
