/*
 * Wraps a TimerTask so the same work can be rescheduled through fresh wrappers; run delegates to
 * the inner task.
 */
package com.talriza.watchbase.service.sportservice.timer;

import java.util.TimerTask;

public class SportsTimerTask extends TimerTask {

    private TimerTask task;

    public SportsTimerTask(TimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }

    public TimerTask getCurrentTask() {
        return task;
    }
}
