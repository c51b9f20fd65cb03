/*
 * Lazily starts a named HandlerThread at urgent-display priority and hands out one Handler on its
 * looper, building a new pair when the thread is gone or was stopped. Both methods lock the
 * instance, so getHandler and stopHandler never interleave.
 */
package com.beltevik.fyuse;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

public class BackgroundHandlerThread {
    private String name;
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    public BackgroundHandlerThread(String name) {
        this.name = name;
    }

    public Handler getHandler() {
        synchronized (this) {
            if (handler != null && handlerThread != null && handlerThread.isAlive()) {
                assert handler != null && handlerThread != null && handlerThread.isAlive();
                return handler;
            }
            handlerThread = new HandlerThread(this.name, Process.THREAD_PRIORITY_URGENT_DISPLAY);
            handlerThread.start();
            Looper looper = null;
            int cnt = 0;
            // getLooper returns null while the thread is not alive; the loop retries, sleeping 100
            // * 1000 ns, that is 100 µs, between tries.
            while (looper == null) {
                looper = handlerThread.getLooper();
                if (looper == null) {
                    DLog.w("BackgroundHandlerThread", "Could not get the looper (" + cnt + ") ... Trying again in 100us");
                    cnt++;
                    try {
                        Thread.sleep(0, 100* 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            handler = new Handler(looper);
            assert handler != null && handlerThread != null && handlerThread.isAlive();
            return handler;
        }
    }

    public void stopHandler() {
        synchronized (this) {
            // quitSafely lets already queued messages run first; nulling both fields makes the
            // next getHandler start a fresh thread.
            if (handlerThread != null) handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }
    }

}
