package com.talriza.watchbase.service.sportservice.bean;

/**
 * Goals of a sport; 0 means the goal is not set.
 */
public class SportGoal {

    /**
     * Distance in km.
     */
    private float distance;
    /**
     * Time in whole minutes.
     */
    private int time;
    /**
     * Calories. Like the other goals, 0 leaves it unset. job16 sets 1 and sees it met at 4 cal.
     */
    private int cal;

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getCal() {
        return cal;
    }

    public void setCal(int cal) {
        this.cal = cal;
    }
}
