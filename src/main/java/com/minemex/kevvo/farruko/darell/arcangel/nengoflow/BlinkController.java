package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task at a steady beat on the main thread while started.
 */
class BlinkController {

    /** The time between two runs of the task, in milliseconds. */
    private static final long BEAT_MS = 500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTask;
    private boolean mRunning;

    /**
     * The task reposts itself after each run; the mRunning check keeps a tick that runs after
     * stop() from posting again.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                mTask.run();
                mHandler.postDelayed(this, BEAT_MS);
            }
        }
    };

    BlinkController(Runnable task) {
        mTask = task;
    }

    /**
     * Start running the task; a controller already started keeps its beat.
     */
    void start() {
        if (!mRunning) {
            mRunning = true;
            // The first run comes one beat after start(), not at once.
            mHandler.postDelayed(mTick, BEAT_MS);
        }
    }

    /**
     * Stop running the task.
     */
    void stop() {
        mRunning = false;
        // Drops the pending tick, so a later start() begins a fresh beat.
        mHandler.removeCallbacks(mTick);
    }
}
