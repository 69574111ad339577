/*
 * Carries one fix from LocationWizard to a LocationListener, with longitude and latitude in
 * degrees as read from android.location.Location; both read 0 until set.
 */
package com.talriza.watchbase.location;

/**
 * One position fix of the watch; callBackTime is the epoch ms when it arrived, as text.
 */
public class LocationBean {

    private double longitude;
    private double latitude;
    private String callBackTime;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getCallBackTime() {
        return callBackTime;
    }

    public void setCallBackTime(String callBackTime) {
        this.callBackTime = callBackTime;
    }

    @Override
    public String toString() {
        // callBackTime is printed in quotes, so an unset time shows as 'null'.
        return "LocationBean{" +
                "longitude=" + longitude +
                ", latitude=" + latitude +
                ", callBackTime='" + callBackTime + '\'' +
                '}';
    }
}
