/*
 * Maps one row of the "sportnode" table through xUtils annotations, each field bound to the column
 * named in its @Column. The rows of one sport share the value in belongid, and SportJobsTest finds
 * and counts a sport's nodes by it. Besides steps, heart rate, position, distance, calories and
 * speed, a row keeps pace and the segment end time as text.
 */
package com.talriza.watchbase.service.sportservice.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Row of the xUtils table "sportnode": one saved node of a sport, filed under the sport id in
 * "belongid".
 */
@Table(name = "sportnode")
public class SportNodeInfo {

    @Id(column = "id")
    @Column(column = "id")
    private int _id;

    /**
     * Text id of the sport this node belongs to; the tests select a sport's nodes with a where
     * clause on this column.
     */
    @Column(column = "belongid")
    private String belongId;

    @Column(column = "step")
    private int step;

    @Column(column = "heartrate")
    private int heartRate;

    @Column(column = "longitude")
    private double longitude;

    @Column(column = "latitude")
    private double latitude;

    /**
     * SportJobsTest expects 0.1 here after 100 metres of pedometer travel, so the value is in km.
     */
    @Column(column = "distance")
    private double distance;

    @Column(column = "cal")
    private double cal;

    @Column(column = "speed")
    private double speed;

    @Column(column = "per_distance")
    private double perDistance;

    @Column(column = "pace")
    private String pace;

    /**
     * For a RUN_OUTDOOR sport the tests expect the first node to carry 3, the same value getMode
     * returns in that mode.
     */
    @Column(column = "type")
    private int type;

    /**
     * Stored as text, like pace, rather than as a number.
     */
    @Column(column = "per_endtime")
    private String perEndTime;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getBelongId() {
        return belongId;
    }

    public void setBelongId(String belongId) {
        this.belongId = belongId;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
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

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getCal() {
        return cal;
    }

    public void setCal(double cal) {
        this.cal = cal;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getPerDistance() {
        return perDistance;
    }

    public void setPerDistance(double perDistance) {
        this.perDistance = perDistance;
    }

    public String getPace() {
        return pace;
    }

    public void setPace(String pace) {
        this.pace = pace;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPerEndTime() {
        return perEndTime;
    }

    public void setPerEndTime(String perEndTime) {
        this.perEndTime = perEndTime;
    }

    @Override
    public String toString() {
        return "SportNodeInfo{" +
                "_id=" + _id +
                ", belongId='" + belongId + '\'' +
                ", step=" + step +
                ", heartRate=" + heartRate +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", distance=" + distance +
                ", cal=" + cal +
                ", speed=" + speed +
                ", perDistance=" + perDistance +
                ", pace='" + pace + '\'' +
                ", type=" + type +
                ", perEndTime='" + perEndTime + '\'' +
                '}';
    }
}
