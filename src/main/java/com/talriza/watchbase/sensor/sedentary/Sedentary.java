/*
 * Exposes a sensor found by the numeric type 33171026 through ISensor as a single shared instance.
 * Each of its events is reported as a SedentaryData holding two rounded integers. init stores the
 * listener and runs the support scan, which sets the manager and sensor fields that open checks.
 * open registers with a batching latency, and close unregisters the listener.
 */
package com.talriza.watchbase.sensor.sedentary;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.talriza.watchbase.sensor.ISensor;

import java.util.List;

public class Sedentary implements ISensor<SedentaryData> {

    private static class SingletonHolder {

        static final Sedentary INSTANCE = new Sedentary();
    }

    public static Sedentary getInstance() {
        return Sedentary.SingletonHolder.INSTANCE;
    }

    /**
     * 传感器 {@link SensorManager}
     */
    private SensorManager mSensorManager;

    private Sensor mSedentarySensor;

    private ISensorDataListener<SedentaryData> mSedentaryISensor;
    private boolean isOpen;

    private Sedentary() {
    }

    @Override
    public boolean init(Context context, ISensorDataListener<SedentaryData> sensorDataListener) {
        this.mSedentaryISensor = sensorDataListener;

        // The support check sets mSensorManager and mSedentarySensor, so open returns false until
        // this has succeeded.
        return isSupportSedentary(context);
    }

    @Override
    public boolean open() {
        if (mSedentarySensor == null || mSensorManager == null) {

            return false;
        }
        // The fourth argument is maxReportLatencyUs: 45 * 60 * 1000 = 2,700,000 microseconds.
        // Events may therefore be batched and delivered up to 2.7 seconds late, with
        // SENSOR_DELAY_NORMAL as the sampling period.
        mSensorManager.registerListener(mSedentaryListener, mSedentarySensor,
                SensorManager.SENSOR_DELAY_NORMAL, 45 * 60 * 1000);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        // Returns true whenever init obtained a manager, regardless of whether the sensor was
        // found or opened.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSedentaryListener);
            isOpen = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private SensorEventListener mSedentaryListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] is rounded into type and values[1] into times, so 1.6f becomes 2. A new
            // object is built per event, so the listener can keep it.
            if (event.sensor.getType() == 33171026 && mSedentaryISensor != null) {
                SedentaryData sedentaryData = new SedentaryData();
                sedentaryData.setType(Math.round(event.values[0]));
                sedentaryData.setTimes(Math.round(event.values[1]));
                mSedentaryISensor.onSensorDataReceived(sedentaryData);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 判断是否支持久坐功能
     */
    private boolean isSupportSedentary(Context context) {
        if (context == null) {
            return false;
        }
        context = context.getApplicationContext();
        //获取系统版本号，判断是否支持运动传感器
        if (android.os.Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT) {
            return false;
        }

        // The manager field is set before the scan and remains set even when the method returns
        // false.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        // Only the first sensor whose type matches is kept. Without a match, a sensor cached by an
        // earlier init stays in place.
        for (Sensor temp : sensorList) {
            if (temp.getType() == 33171026) {
                mSedentarySensor = temp;
                return true;
            }
        }

        return false;
    }
}
