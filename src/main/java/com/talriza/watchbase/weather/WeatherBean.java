/*
 * A serializable record kept in the weatherBean file: the time of the last successful fetch in
 * milliseconds, the location city and the always city. Weather and WeatherReceiver read it, build
 * a new instance with the changed field and overwrite the file.
 */
package com.talriza.watchbase.weather;

import java.io.Serializable;

public class WeatherBean implements Serializable {
    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public String getAlwaysCity() {
        return alwaysCity;
    }

    public void setAlwaysCity(String alwaysCity) {
        this.alwaysCity = alwaysCity;
    }

    public WeatherBean(long lastTime, String locationCity, String alwaysCity) {
        this.lastTime = lastTime;
        this.locationCity = locationCity;
        this.alwaysCity = alwaysCity;
    }

    /**
     * Leaves lastTime 0 and both cities null, so a bean saved from this form starts a refresh on
     * the next request.
     */
    public WeatherBean() {

    }

   private long lastTime;
   private String locationCity;
   private String alwaysCity;

    @Override
    public String toString() {
        return "WeatherBean{" +
                "lastTime=" + lastTime +
                ", locationCity='" + locationCity + '\'' +
                ", alwaysCity='" + alwaysCity + '\'' +
                '}';
    }
}
