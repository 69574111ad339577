/*
 * Shared keys, timings, codes and names for the sport service: preference and bundle keys, timer
 * settings, database settings and broadcast actions.
 */
package com.talriza.watchbase.service.sportservice.utils;

public class Constants {

    public static String inner = "http://192.168.0.16:8081/";
    public final static String outer = "http://api.example:8081/";
    public final static String BASE_URL = "http://api.example:8081/";
    /**
     * Relative path with no leading slash, so it joins directly after a base ending in a slash.
     */
    public final static String UPLOAD_URL = "v2Sport/SetStepdatas";

    /**
     * Preference key that SportsReceiver reads for the id of a sport still to be uploaded.
     */
    public final static String UPLOAD_ID_KEY = "upload_id";

    // 运动的参数key
    public final static String DISTANCE_GOAL = "distance";
    public final static String TIME_GOAL = "time";
    public final static String CAL_GOAL = "cal";
    public final static String SPORT_MODE = "sport_mode";

    /**
     * Delays are ints and intervals longs, matching the delay and period parameters of
     * SportsTimer, which takes both in milliseconds; SWITCH_DELAY, for example, is 180000, three
     * minutes.
     */
    public final static int FRESH_DELAY = 5000;
    public final static int SAVE_DELAY = 10 * 1000;
    public final static int SWITCH_DELAY = 3 * 60 * 1000;
    public final static int COUNT_DELAY = 0;
    public final static int HEART_DELAY = 0;
    public final static int LOCATION_INTERVAL = 12 * 1000;

    public final static long FRESH_INTERVAL = 2000;
    public final static long SAVE_INTERVAL = 12000;
    public final static long SWITCH_INTERVAL = 3 * 60 * 1000;
    public final static long COUNT_INTERVAL = 1000;
    public final static long HEART_INTERVAL = 5000;

    public final static int UI_CODE = 1;
    public final static int SWITCH_CODE = 2;

    /**
     * Database version and name passed to DbUtils.create in SportDBHelper.
     */
    public final static int DB_VERSION = 1;
    public final static String DB_NAME = "compute_distance.db";

    public final static String BUNDLE_SPORT_ID = "sportid";
    public final static String BUNDLE_BATCH_ID = "isbatch";

    // 其他应用的广播

    public final static String PASS_SPORT_ACTION = "com.talriza.pass_single_sport";

    public final static String SEND_HEART_ACTION = "com.talriza.bt.location";
    public final static String GET_GPS_ACTION = "com.talriza.bt.location.ok";
    public final static String GET_GPS_KEY = "phone_location_ok";
}
