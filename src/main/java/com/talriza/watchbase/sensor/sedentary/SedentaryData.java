package com.talriza.watchbase.sensor.sedentary;

/**
 * Plain holder for a sedentary event: the rounded type and times values.
 */
public class SedentaryData {

    /**
     * Both stay 0 until set, so a holder that was never filled reads as type 0, times 0.
     */
    private int type;
    private int times;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    @Override
    public String toString() {
        return "SedentaryData{" +
                "type=" + type +
                ", times=" + times +
                '}';
    }
}
