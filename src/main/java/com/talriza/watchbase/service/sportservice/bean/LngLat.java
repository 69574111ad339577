package com.talriza.watchbase.service.sportservice.bean;

/**
 * A position in degrees; (0, 0) until a fix is set, which DisUtils reads as no fix.
 */
public class LngLat {

    /**
     * A real position at exactly 0, 0 cannot be told apart from no position, so it adds no
     * distance.
     */
    private double longitude;
    private double latitude;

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
}
