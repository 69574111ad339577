/*
 * Holds one vendor pedometer reading. Unlike PedometerData, it also keeps distance and calories as
 * floats, so fractional values survive, next to an int step count and a long time. Every field
 * reads 0 until its setter is called.
 */
package com.talriza.watchbase.sensor.pedometer;

/**
 * Plain holder for a vendor pedometer reading: steps, distance, calories and the event time.
 */
public class PedometerData2 {

    private int steps;
    private float distance;
    private float cal;
    private long time;

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getCal() {
        return cal;
    }

    public void setCal(float cal) {
        this.cal = cal;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "PedometerData2{" +
                "steps=" + steps +
                ", distance=" + distance +
                ", cal=" + cal +
                ", time=" + time +
                '}';
    }
}
