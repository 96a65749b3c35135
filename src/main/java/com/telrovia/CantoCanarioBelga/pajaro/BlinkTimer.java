package com.telrovia.CantoCanarioBelga.pajaro;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running. The owner starts it by posting
 * runnable with interval and setting running; stop() ends it.
 */
public class BlinkTimer {

    public final Handler handler = new Handler();
    public final long interval = 500L;
    public boolean running;

    public final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
