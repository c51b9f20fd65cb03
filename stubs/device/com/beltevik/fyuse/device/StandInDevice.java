package com.beltevik.fyuse.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the phone's camera and motion sensors, which Robolectric's shadows leave without
 * input. The phone has a back camera (mounted at 90 degrees, 60 degrees across the width of its
 * picture) with 640x480 and 1280x720 previews and 720p and 1080p camcorder profiles, a gyroscope,
 * a gravity sensor and an accelerometer, its H.264 encoder and decoder (H264), its media store
 * (StandInMediaStore) and its media player, which plays a video from its address (video). The
 * person has allowed the camera.
 *
 * The phone is held upright and turns steadily about its vertical axis, a panorama sweep of
 * SWEEP_RATE rad/s (setSweepRate: another rate, 0 held still). Every SENSOR_INTERVAL_MS the
 * sensors report that turn, and every FRAME_INTERVAL_MS a previewing camera (ShadowStandInCamera)
 * shows the scene, grey blocks of random shades, moved with the turn (render). Time is the main
 * looper's: the events come as it is idled. Its GPS is on, with a fix at LATITUDE, LONGITUDE.
 */
public class StandInDevice {

    public static final int FRAME_INTERVAL_MS = 33;
    public static final int SENSOR_INTERVAL_MS = 10;
    public static final float VIEW_ANGLE = 60f;
    public static final float GRAVITY = SensorManager.STANDARD_GRAVITY;
    private static final int BLOCK = 32;

    public static final float SWEEP_RATE = 0.4f;
    public static final double LATITUDE = 48.8566;
    public static final double LONGITUDE = 2.3522;

    private static float sweepRate;
    private static double sweepStartAngle;
    private static long sweepStartTime;
    private static Handler handler;
    private static SensorManager sensorManager;
    private static Sensor gyroscope;
    private static Sensor gravity;
    private static Sensor accelerometer;
    static final Set<ShadowStandInCamera> previewing = new LinkedHashSet<>();
    private static final List<Integer> deliveredOffsets = new ArrayList<>();

    public static void install() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, profile(CamcorderProfile.QUALITY_720P, 1280, 720));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, profile(CamcorderProfile.QUALITY_1080P, 1920, 1080));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, H264.encoder(1920, 1088));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, H264.decoder(1920, 1088));
        Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(StandInDevice::video);

        sensorManager = (SensorManager) application.getSystemService(Application.SENSOR_SERVICE);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(gyroscope);
        shadowOf(sensorManager).addSensor(gravity);
        shadowOf(sensorManager).addSensor(accelerometer);

        previewing.clear();
        deliveredOffsets.clear();
        sweepRate = SWEEP_RATE;
        sweepStartAngle = 0;
        sweepStartTime = SystemClock.uptimeMillis();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(sensorTick, SENSOR_INTERVAL_MS);
        handler.postDelayed(frameTick, FRAME_INTERVAL_MS);

        // its place: GPS on, its last fix at LATITUDE, LONGITUDE
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LATITUDE);
        here.setLongitude(LONGITUDE);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * A video that the media player opens: fetched from its address, it plays for the length its
     * movie header ("mvhd") gives. One that can't be fetched can't be played (null).
     */
    private static ShadowMediaPlayer.MediaInfo video(DataSource source) {
        try (InputStream in = new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openStream()) {
            byte[] bytes = in.readAllBytes();
            ByteBuffer movie = ByteBuffer.wrap(bytes);
            // after the box type: version and flags, creation and modification times, time scale, duration
            int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("mvhd");
            return new ShadowMediaPlayer.MediaInfo((int) (movie.getInt(at + 20) * 1000L / movie.getInt(at + 16)), 0);
        } catch (IOException e) {
            return null;
        }
    }

    private static CamcorderProfile profile(int quality, int width, int height) {
        return ShadowCamcorderProfile.createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264, 17000000, 30, width, height,
                MediaRecorder.AudioEncoder.AAC, 96000, 48000, 1);
    }

    public static float getSweepRate() {
        return sweepRate;
    }

    public static void setSweepRate(float radiansPerSecond) {
        sweepStartAngle = angle();
        sweepStartTime = SystemClock.uptimeMillis();
        sweepRate = radiansPerSecond;
    }

    /** The turn so far, in radians. */
    private static double angle() {
        return sweepStartAngle + sweepRate * (SystemClock.uptimeMillis() - sweepStartTime) / 1000.0;
    }

    /** How far the scene has moved up in the camera's picture, in pixels of its width. */
    static int offset(int width) {
        return (int) Math.round(focalLength(width) * angle());
    }

    public static double focalLength(int width) {
        return width / 2.0 / Math.tan(Math.toRadians(VIEW_ANGLE) / 2);
    }

    /** The scene's offsets in the frames the camera has filled, in order. */
    public static List<Integer> deliveredOffsets() {
        return deliveredOffsets;
    }

    static void delivered(int offset) {
        deliveredOffsets.add(offset);
    }

    private static final Runnable sensorTick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtimeNanos();
            send(gyroscope, now, 0, sweepRate, 0);
            send(gravity, now, 0, GRAVITY, 0);
            send(accelerometer, now, 0, GRAVITY, 0);
            handler.postDelayed(this, SENSOR_INTERVAL_MS);
        }
    };

    private static void send(Sensor sensor, long timestamp, float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(timestamp).setValues(new float[]{x, y, z}).build(), sensor);
    }

    private static final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            for (ShadowStandInCamera camera : new ArrayList<>(previewing)) {
                camera.showFrame();
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    /**
     * The picture (NV21) with the scene moved up by offset rows: each BLOCK x BLOCK block of the
     * scene has a random luma, each larger block a random tint.
     */
    public static void render(byte[] nv21, int width, int height, int offset) {
        for (int y = 0; y < height; y++) {
            int sceneY = Math.floorDiv(y + offset, BLOCK);
            for (int x = 0; x < width; x++) {
                nv21[y * width + x] = (byte) (40 + hash(x / BLOCK, sceneY) % 176);
            }
        }
        for (int y = 0; y < height / 2; y++) {
            int sceneY = Math.floorDiv(2 * y + offset, 2 * BLOCK);
            for (int x = 0; x < width / 2; x++) {
                int tint = hash(1000 + x * 2 / (2 * BLOCK), sceneY);
                int row = width * height + y * width + 2 * x;
                nv21[row] = (byte) (112 + tint % 32);
                nv21[row + 1] = (byte) (112 + (tint >> 8) % 32);
            }
        }
    }

    public static byte[] frame(int width, int height, int offset) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        render(nv21, width, height, offset);
        return nv21;
    }

    private static int hash(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (h ^ (h >>> 16)) & 0x7fffffff;
    }
}
