package com.talriza.commonbase.communication.message.transmite;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the phone's position fix sent over the Bluetooth link (the Parcelable extra
 * "phone_location_ok" of the "com.talriza.bt.location.ok" broadcast); not the real thing.
 * locationTime is epoch milliseconds, 0 when never set.
 */
public class BTLocation implements Parcelable {
    private double longitude;
    private double latitude;
    private long locationTime;

    public BTLocation() {
    }

    protected BTLocation(Parcel in) {
        longitude = in.readDouble();
        latitude = in.readDouble();
        locationTime = in.readLong();
    }

    public static final Creator<BTLocation> CREATOR = new Creator<BTLocation>() {
        @Override
        public BTLocation createFromParcel(Parcel in) {
            return new BTLocation(in);
        }

        @Override
        public BTLocation[] newArray(int size) {
            return new BTLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeLong(locationTime);
    }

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

    public long getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }

    @Override
    public String toString() {
        return "BTLocation{longitude=" + longitude + ", latitude=" + latitude + ", locationTime=" + locationTime + "}";
    }
}
