/*
 * Plain mutable holder for three ints that Sleep's listener fills from a sleep-sensor event's
 * first three values, each rounded. It does no validation and does not split the combined values;
 * toString prints all three for logging.
 */
package com.talriza.watchbase.sensor.sleep;

public class SleepData {

    private int timesAndType;
    private int monthAndDay;
    private int hourAndMinute;

    public int getTimesAndType() {
        return timesAndType;
    }

    public void setTimesAndType(int timesAndType) {
        this.timesAndType = timesAndType;
    }

    public int getMonthAndDay() {
        return monthAndDay;
    }

    public void setMonthAndDay(int monthAndDay) {
        this.monthAndDay = monthAndDay;
    }

    public int getHourAndMinute() {
        return hourAndMinute;
    }

    public void setHourAndMinute(int hourAndMinute) {
        this.hourAndMinute = hourAndMinute;
    }

    @Override
    public String toString() {
        return "SleepData{" +
                "timesAndType=" + timesAndType +
                ", monthAndDay=" + monthAndDay +
                ", hourAndMinute=" + hourAndMinute +
                '}';
    }
}
