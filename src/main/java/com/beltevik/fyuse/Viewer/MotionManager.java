/*
 * Reads the gyroscope through one sensor listener shared by every instance and exposes the latest
 * reading as a shared MotionPacket. The constructor registers that listener if none is registered;
 * start and stop count started instances under the class lock, and the last stop unregisters it.
 * Each started instance also runs a Timer that hands the current packet to its MotionListener
 * every 10 milliseconds, independent of when sensor events arrive.
 */
package com.beltevik.fyuse.Viewer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.beltevik.fyuse.BackgroundHandlerThread;
import com.beltevik.fyuse.Camera.MotionData;
import com.beltevik.fyuse.DLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The MotionManager is an abstraction with a unified call back to deliver Motion Packets.
 */
public class MotionManager {
    private static final String TAG = MotionManager.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * MotionPacket provides the yaw, roll , pitch etc component parts of the motion.
     */
    public static class MotionPacket {
        /**
         * roll component is held here
         */
        public static float roll = 0;
        /**
         * pitch component is held here
         */
        public static float pitch = 0;
        /**
         * yaw component is held here
         */
        public static float yaw = 0;
        /**
         * timestamp
         */
        public static long timestamp = 0;
        /**
         * Time difference from current and last packet
         */
        public static double interval = 0;
    }

    /**
     * MotionPacket's fields are static, so this packet, the one getMotionPacket returns and any
     * other all show the same latest reading, and values can change between reads in one callback.
     */
    private static MotionPacket currentMotionPacket = new MotionPacket();
    private static Boolean isListenerRegistered = false;
    private static SensorEventListener sensorListener = null;
    private static Sensor sensor = null;
    private static MotionData motionManager = null;
    private static SensorManager sensorManager = null;
    private static long prevTS = 0;
    /**
     * Number of instances between start and stop; the listener is unregistered when it returns to
     * 0.
     */
    private static int startedManagers = 0;
    /**
     * Per instance, so repeated start or stop calls change startedManagers only once.
     */
    private boolean started = false;

    private MotionListener motionListener = null;
    private Timer timer = null;
    Object timerLock = new Object();
    /**
     * Its handler receives the sensor events when this instance is the one that registers the
     * listener.
     */
    BackgroundHandlerThread backgroundHandlerThread = new BackgroundHandlerThread("MotionManager");

    /**
     * Constructor
     * @param context
     */
    public MotionManager(Context context) {

        if (motionManager == null)
            motionManager = new MotionData();

        if (sensorManager == null)
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensor == null)
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);


        if (sensorListener == null) {
            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Events are meant to arrive on the background handler; a call on the main
                    // thread only logs a warning and processing continues.
                    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                        DLog.w("UITHREAD", "onSensorChanged | Warning: This function should not be getting called on the main thread!");
                    }
                    if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE)
                        return;
                    long currentTS = System.currentTimeMillis();
                    // Android's gyroscope gives rates in rad/s about the device x, y and z axes in
                    // values[0..2]; here x becomes pitch, y roll and z yaw.
                    motionManager.rotation.yaw = event.values[2];
                    motionManager.rotation.pitch = event.values[0];
                    motionManager.rotation.roll = event.values[1];
                    motionManager.rotationTimestampNS = event.timestamp;

                    // Wall-clock milliseconds between events, in seconds: events 16 ms apart give
                    // 0.016. On the first event prevTS is 0, so the interval is the whole current
                    // time in seconds.
                    motionManager.updateInterval = ((double) currentTS - prevTS) / 1000.0;
                    prevTS = currentTS;
                    currentMotionPacket.yaw = event.values[2];
                    currentMotionPacket.pitch = event.values[0];
                    currentMotionPacket.roll = event.values[1];
                    // In nanoseconds on the sensor's clock, unlike the wall-clock interval.
                    currentMotionPacket.timestamp = event.timestamp;
                    currentMotionPacket.interval = motionManager.updateInterval;
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }

        // Registration is shared by all instances. The handler belongs to the background thread of
        // the instance that registers it.
        synchronized (MotionManager.class) {
            if (!isListenerRegistered) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME,backgroundHandlerThread.getHandler());
                isListenerRegistered = true;
            }
        }
    }

    public static MotionPacket getMotionPacket() {
        return currentMotionPacket;
    }
    /**
     * Start the motion manager.
     * @param listener the listener implementation for the callbacks.
     */
    public void start(MotionListener listener) {
        synchronized (MotionManager.class) {
            if (!started) {
                started = true;
                // The post-increment compares the count before this start, so only the first
                // started instance can register, and only when nothing is registered.
                if (startedManagers++ == 0 && !isListenerRegistered) {
                    sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME,backgroundHandlerThread.getHandler());
                    isListenerRegistered = true;
                }
            }
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Raises the Timer thread's priority on every run.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                if (motionListener != null)
                    motionListener.onMotionAvailable(getMotionPacket());
            }
        };
        synchronized (timerLock) {
            motionListener = listener;
            timer = new Timer();
            // First delivery after 33 ms, then every 10 ms at a fixed rate, so a late run is
            // followed by quick catch-up runs.
            timer.scheduleAtFixedRate(task, 33, 10);
        }
    }

    /**
     * Stop the motion manager and clear its resources.
     */
    public void stop() {
        synchronized (timerLock) {
            // Cancelling stops further runs; purge removes the cancelled task from the timer's
            // queue.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            // A run that reads the listener after this delivers nothing.
            motionListener = null;
        }
        // The shared listener goes once no started manager is left.
        synchronized (MotionManager.class) {
            // Guarded by started, so a second stop, or a stop without start, leaves the count
            // untouched.
            if (started) {
                started = false;
                if (--startedManagers == 0 && isListenerRegistered) {
                    sensorManager.unregisterListener(sensorListener);
                    isListenerRegistered = false;
                }
            }
        }
    }
}
