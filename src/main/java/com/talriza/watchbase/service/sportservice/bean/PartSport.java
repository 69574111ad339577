/*
 * Holds one part of a sport session as a row of the sportpart table, mapped through xUtils
 * annotations so each field is read and written as the named column. Beyond the getters and
 * setters, the only logic is toString, which lists every field for logging.
 */
package com.talriza.watchbase.service.sportservice.bean;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "sportpart")
public class PartSport {

    /**
     * Primary key, mapped to the id column by both annotations.
     */
    @Id(column = "id")
    @Column(column = "id")
    private int _id;

    /**
     * Links this part to the session it belongs to; kept as a String, like the start and end
     * times, so their format is whatever the caller stores.
     */
    @Column(column = "part_belongid")
    private String partBelongId;

    @Column(column = "part_starttime")
    private String partStartTime;

    @Column(column = "part_endtime")
    private String partEndTime;

    /**
     * mode and type are plain ints; nothing here limits them to the codes of SportType.
     */
    @Column(column = "mode")
    private int mode;

    /**
     * Goal distance is a float, while goal time and calories are ints; their units are not fixed
     * by this class.
     */
    @Column(column = "goal_distance")
    private float goalDistance;

    @Column(column = "goal_time")
    private int goalTime;

    @Column(column = "goal_cal")
    private int goalCal;

    @Column(column = "type")
    private int type;


    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getPartBelongId() {
        return partBelongId;
    }

    public void setPartBelongId(String partBelongId) {
        this.partBelongId = partBelongId;
    }

    public String getPartStartTime() {
        return partStartTime;
    }

    public void setPartStartTime(String partStartTime) {
        this.partStartTime = partStartTime;
    }

    public String getPartEndTime() {
        return partEndTime;
    }

    public void setPartEndTime(String partEndTime) {
        this.partEndTime = partEndTime;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public float getGoalDistance() {
        return goalDistance;
    }

    public void setGoalDistance(float goalDistance) {
        this.goalDistance = goalDistance;
    }

    public int getGoalTime() {
        return goalTime;
    }

    public void setGoalTime(int goalTime) {
        this.goalTime = goalTime;
    }

    public int getGoalCal() {
        return goalCal;
    }

    public void setGoalCal(int goalCal) {
        this.goalCal = goalCal;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "PartSport{" +
                "_id=" + _id +
                ", partBelongId='" + partBelongId + '\'' +
                ", partStartTime='" + partStartTime + '\'' +
                ", partEndTime='" + partEndTime + '\'' +
                ", mode=" + mode +
                ", goalDistance=" + goalDistance +
                ", goalTime=" + goalTime +
                ", goalCal=" + goalCal +
                ", type=" + type +
                '}';
    }
}
