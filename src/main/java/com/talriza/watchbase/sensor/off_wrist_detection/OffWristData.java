package com.talriza.watchbase.sensor.off_wrist_detection;

/**
 * Plain holder for an off-wrist event: the rounded type and times values.
 */
public class OffWristData {

    /**
     * Both stay 0 until set, so an empty holder cannot be told apart from a real event of type 0.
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
        return "OffWristData{" +
                "type=" + type +
                ", times=" + times +
                '}';
    }
}
