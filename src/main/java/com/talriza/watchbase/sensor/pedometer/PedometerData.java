package com.talriza.watchbase.sensor.pedometer;

/**
 * Plain holder for a step counter reading: total steps and the event time.
 */
public class PedometerData {

    /**
     * Both stay 0 until set, so a holder never given a reading shows zero steps at time 0.
     */
    private int steps;
    private long time;

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "PedometerData{" +
                "steps=" + steps +
                ", time=" + time +
                '}';
    }
}
