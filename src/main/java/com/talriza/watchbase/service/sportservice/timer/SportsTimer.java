package com.talriza.watchbase.service.sportservice.timer;

import java.util.Stack;
import java.util.Timer;

/**
 * Wraps java.util.Timer so it can pause and resume; a TimerTask runs once per schedule and cannot
 * be scheduled again after cancel.
 */
public class SportsTimer implements ISportsTimer {

    private Timer mTimer;
    private SportsTimerTask mTimerTask;

    private SportsTimerTask realTask;

    private Stack<SportsTimerTask> mTaskStack;

    private int delay;
    private long period;

    /**
     * delay is the wait before the first run and period the repeat interval, both in milliseconds,
     * passed to Timer.schedule.
     */
    public SportsTimer(SportsTimerTask timerTask, int delay, long period) {
        this.mTimerTask = timerTask;
        this.delay = delay;
        this.period = period;
        mTaskStack = new Stack<>();
    }

    public void start() {
        // A second start() while running does nothing; after stop() it builds a new Timer.
        if (realTask == null) {
            mTimer = new Timer();
            realTask = new SportsTimerTask(mTimerTask);
            mTimer.schedule(realTask, delay, period);
        }
    }

    public void stop() {
        if (mTimer != null) {
            // A cancelled Timer cannot schedule again, so it is dropped and start() creates a new
            // one.
            mTimer.cancel();
            mTimer = null;
        }
        if (realTask != null) {
            realTask.cancel();
            realTask = null;
        }
        // A wrapper kept by an earlier pause belongs to the stopped run and is not resumed.
        mTaskStack.clear();
    }

    public void pause() {
        // A cancelled TimerTask cannot be rescheduled, so keep a fresh wrapper for resume(); a
        // second pause keeps no second one.
        if (mTaskStack != null && realTask != null && mTaskStack.isEmpty()) {
            mTaskStack.push(new SportsTimerTask(realTask.getCurrentTask()));
            realTask.cancel();
        }
    }

    public void resume() {
        // With no earlier pause, or after stop(), this does nothing.
        if (!mTaskStack.isEmpty()) {
            realTask = mTaskStack.pop();
            // Resuming waits the full initial delay again before the next run.
            this.mTimer.schedule(realTask, delay, period);
        }

    }
}
