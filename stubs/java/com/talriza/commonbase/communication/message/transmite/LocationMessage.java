package com.talriza.commonbase.communication.message.transmite;

/** Stand-in for the phone link's location-city message; not the real thing. */
public class LocationMessage {
    private String city;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public String toString() {
        return "LocationMessage{city=" + city + "}";
    }
}
