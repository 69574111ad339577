/*
 * Exposes a single sensor, found by the numeric type 33171021 rather than a platform constant,
 * through ISensor as a shared instance. init stores the listener and delegates to
 * isSupportPedometer2. That check sets both the SensorManager field and the sensor field that open
 * requires, so init must come before open. Each event from that sensor becomes a PedometerData2
 * holding steps, distance, cal and timestamp, and is passed to the stored listener. close
 * unregisters the listener, and isOpen reports the last open or close.
 */
package com.talriza.watchbase.sensor.pedometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.talriza.watchbase.sensor.ISensor;

import java.util.List;

public class Pedometer2 implements ISensor<PedometerData2> {

    private static class SingletonHolder {

        static final Pedometer2 INSTANCE = new Pedometer2();
    }

    public static Pedometer2 getInstance() {
        return Pedometer2.SingletonHolder.INSTANCE;
    }

    /**
     * 传感器 {@link SensorManager}
     */
    private SensorManager mSensorManager;
    /**
     * 计步传感器（类型 33171021）
     */
    private Sensor mStepCount;

    private ISensorDataListener<PedometerData2> mPedometerDataISensor;
    private boolean isOpen;

    private Pedometer2() {
    }

    @Override
    public boolean init(Context context, ISensorDataListener<PedometerData2> sensorDataListener) {
        this.mPedometerDataISensor = sensorDataListener;

        // The support check assigns mSensorManager and mStepCount as side effects; this is the
        // only place they get set.
        return isSupportPedometer2(context);
    }

    /**
     * 注册计步传感器监听
     */
    @Override
    public boolean open() {
        // A false result means init was not called or found no sensor with the expected type.
        if (mStepCount == null || mSensorManager == null) {

            return false;
        }
        register(mStepCount, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        // Returns true once any init has obtained the manager, even if the sensor was never found
        // or opened.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mCountSensorListener);
            isOpen = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private void register(Sensor sensor, int rateUs) {
        mSensorManager.registerListener(mCountSensorListener, sensor, rateUs);
    }

    private SensorEventListener mCountSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The code reads three values. values[0] is rounded to steps. values[1] is divided by
            // 1000 into distance, so 2500.0f gives 2.5f. values[2] is copied unchanged as cal.
            if (event.sensor.getType() == 33171021 && mPedometerDataISensor != null) {
                PedometerData2 pedometerData = new PedometerData2();
                pedometerData.setSteps(Math.round(event.values[0]));
                pedometerData.setDistance(event.values[1]/1000.0f);
                pedometerData.setCal(event.values[2]);
                pedometerData.setTime(event.timestamp);
                mPedometerDataISensor.onSensorDataReceived(pedometerData);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 判断是否支持计步功能
     */
    private boolean isSupportPedometer2(Context context) {
        if (context == null) {
            Log.d("Pedometer", "context == null");
            return false;
        }
        context = context.getApplicationContext();
        //获取系统版本号，判断是否支持运动传感器
        if (android.os.Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT) {
            Log.d("Pedometer", "版本低");
            return false;
        }

        // The manager is assigned before the scan, so it stays set even when no matching sensor
        // exists.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        // The first sensor in the list with this type wins. If none matches, mStepCount keeps
        // whatever an earlier init call left in it.
        for (Sensor temp : sensorList) {
            if (temp.getType() == 33171021) {
                mStepCount = temp;
                return true;
            }
        }

        return false;
    }
}
