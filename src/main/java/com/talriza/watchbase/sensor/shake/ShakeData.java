package com.talriza.watchbase.sensor.shake;

/**
 * Plain holder for a shake event: the rounded type and times values.
 */
public class ShakeData {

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
        return "ShakeData{" +
                "type=" + type +
                ", times=" + times +
                '}';
    }
}
