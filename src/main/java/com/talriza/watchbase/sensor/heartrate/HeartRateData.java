/*
 * Holds one heart-rate sample together with a highest and an average value, all whole numbers that
 * read 0 until set. The class only stores what it is given and computes neither figure itself.
 */
package com.talriza.watchbase.sensor.heartrate;

/**
 * Plain holder for one heart-rate reading with the running max and average.
 */
public class HeartRateData {

    private int heartrate;
    private int max;
    private int average;

    public int getHeartrate() {
        return heartrate;
    }

    public void setHeartrate(int heartrate) {
        this.heartrate = heartrate;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getAverage() {
        return average;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    @Override
    public String toString() {
        return "HeartRateData{" +
                "heartrate=" + heartrate +
                ", max=" + max +
                ", average=" + average +
                '}';
    }
}
