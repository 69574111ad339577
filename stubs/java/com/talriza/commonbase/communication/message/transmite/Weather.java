package com.talriza.commonbase.communication.message.transmite;

/** Stand-in for the phone link's weather message (the weather server's JSON); not the real thing. */
public class Weather {
    private String weatherJson;

    public String getWeatherJson() {
        return weatherJson;
    }

    public void setWeatherJson(String weatherJson) {
        this.weatherJson = weatherJson;
    }

    @Override
    public String toString() {
        return "Weather{weatherJson=" + weatherJson + "}";
    }
}
