package com.beltevik.fyuse;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * An implementation of {@link Executor} that wraps a {@link Handler}.
 */
public class HandlerThreadExecutor implements Executor {
    private final Handler handler_;

    public HandlerThreadExecutor(Handler handler) {
        ErrorHandler.expectTrue(handler != null);
        handler_ = handler;
    }

    @Override
    public void execute(Runnable command) {
        // Commands run later, in posting order, on the thread that owns the handler's looper.
        handler_.post(command);
    }
}
