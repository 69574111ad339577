/*
 * Exposes a sensor found by the numeric type 33171009 through ISensor as a single shared instance.
 * Each event is reported as a SleepData built from its first three values. init stores the
 * application context and the listener, then runs the support scan, which sets the manager and
 * sensor fields open depends on. writeFileData is an independent helper that appends text to an
 * app-private file and does not touch the sensor state.
 */
package com.talriza.watchbase.sensor.sleep;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.talriza.watchbase.sensor.ISensor;

import java.io.FileOutputStream;
import java.util.List;

public class Sleep implements ISensor<SleepData> {

    private static class SingletonHolder {

        static final Sleep INSTANCE = new Sleep();
    }

    public static Sleep getInstance() {
        return Sleep.SingletonHolder.INSTANCE;
    }

    /**
     * 传感器 {@link SensorManager}
     */
    private SensorManager mSensorManager;

    private Sensor mSleepSensor;

    private ISensorDataListener<SleepData> mSleepISensor;
    private boolean isOpen;

    private Context mContext;

    private Sleep() {
    }

    /**
     * Keeps the application context of the passed one, for as long as this singleton lives.
     */
    @Override
    public boolean init(Context context, ISensorDataListener<SleepData> sensorDataListener) {
        this.mContext = context == null ? null : context.getApplicationContext();
        this.mSleepISensor = sensorDataListener;

        // The support check gets the caller's context rather than mContext. It assigns
        // mSensorManager and mSleepSensor as side effects.
        return isSupportSleep(context);
    }

    @Override
    public boolean open() {
        if (mSleepSensor == null || mSensorManager == null) {

            return false;
        }
        mSensorManager.registerListener(mSleepListener, mSleepSensor, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        // Returns true whenever a manager exists, even if open was never called.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSleepListener);
            isOpen = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private SensorEventListener mSleepListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each of the first three event values is rounded into one int field of a fresh
            // SleepData, so 12.4f becomes 12.
            if (event.sensor.getType() == 33171009 && mSleepISensor != null) {
                SleepData sleepData = new SleepData();
                sleepData.setTimesAndType(Math.round(event.values[0]));
                sleepData.setMonthAndDay(Math.round(event.values[1]));
                sleepData.setHourAndMinute(Math.round(event.values[2]));
                mSleepISensor.onSensorDataReceived(sleepData);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 判断是否支持睡眠时长功能
     */
    private boolean isSupportSleep(Context context) {
        if (context == null) {
            return false;
        }
        context = context.getApplicationContext();
        //获取系统版本号，判断是否支持运动传感器
        if (android.os.Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT) {
            return false;
        }

        // The manager is set before the scan and remains set if no sensor matches.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        // Only the first sensor with this type is kept. Without a match, a sensor from an earlier
        // init stays cached.
        for (Sensor temp : sensorList) {
            if (temp.getType() == 33171009) {
                mSleepSensor = temp;
                return true;
            }
        }

        return false;
    }

    /**
     * Appends the message as UTF-8 bytes to the named file in the app's private files directory,
     * creating the file if missing. Any exception, including one from a null context or message,
     * is printed and swallowed, so the caller receives no sign of failure.
     */
    public void writeFileData(Context context, String fileName, String message) {
        try (FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_APPEND)) {
            byte[] bytes = message.getBytes("utf-8");
            // The stream is closed even when write throws.
            fout.write(bytes);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
