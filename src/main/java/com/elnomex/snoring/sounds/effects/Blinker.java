/*
 * Runs the runnable, then reposts its own task delay milliseconds later, for as long as running is
 * true; stop() ends the cycle.
 */
package com.elnomex.snoring.sounds.effects;

import android.os.Handler;

/**
 * Runs a runnable every delay milliseconds on the main thread while running.
 */
public class Blinker {
    /**
     * Bound to the looper of the thread that constructs the Blinker, so the task runs on that
     * thread.
     */
    final Handler handler = new Handler();
    long delay = 500;
    boolean running;
    final Runnable task;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
