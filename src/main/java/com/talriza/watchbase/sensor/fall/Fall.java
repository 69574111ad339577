/*
 * Wraps one vendor-defined fall sensor in a process-wide singleton that forwards its readings to a
 * single listener. init stores the listener, then scans the device's sensor list for the fall type
 * and keeps both the SensorManager and the matching Sensor. open registers the internal
 * SensorEventListener only when both were found, and close unregisters it. Each event becomes a
 * FallData holding the rounded first two event values, which is handed to the listener. Calls go
 * init, then open, then close; open before a successful init returns false.
 */
package com.talriza.watchbase.sensor.fall;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.talriza.watchbase.sensor.ISensor;

import java.util.List;

/**
 * 微纳传感器-摔倒
 */
public class Fall implements ISensor<FallData> {
    // vendor-specific sensor type of the fall sensor
    private static final int TYPE_MSTAR_FALL = 33170998;

    private Sensor mFallSensor;
    private SensorManager mSensorManager;
    private ISensorDataListener<FallData> mFallISensor;

    private Fall() {}

    private static class SingletonHolder {
        static final Fall INSTANCE = new Fall();
    }

    /**
     * The holder class builds the instance on the first call, and every caller then shares the
     * same sensor, manager and listener fields.
     */
    public static Fall getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * fall sensor data callback
     */
    private SensorEventListener mFallListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == TYPE_MSTAR_FALL) {
                if (mFallISensor == null) {
                    return;
                }
                FallData status = new FallData();
                // Each value is rounded to an int, so 1.6 becomes 2. The event must carry at least
                // two values for values[1] to be read.
                status.setType(Math.round(event.values[0]));
                status.setTimes(Math.round(event.values[1]));
                mFallISensor.onSensorDataReceived(status);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public boolean init(Context context, ISensorDataListener<FallData> listener) {
        mFallISensor = listener;
        // Returns false for a null context, for an API level below KitKat, or when no sensor of
        // the fall type is listed. The listener is stored in every one of these cases.
        return isSupportFall(context);
    }

    private boolean isOpen;

    @Override
    public boolean open() {
        if (mFallSensor == null || mSensorManager == null) {
            return false;
        }
        mSensorManager.registerListener(mFallListener, mFallSensor, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        if (mSensorManager == null) {
            return false;
        }
        mSensorManager.unregisterListener(mFallListener);
        isOpen = false;
        return true;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private boolean isSupportFall(Context context) {
        if (context == null) {
            return false;
        }
        context = context.getApplicationContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }
        //传感器
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);
        // The first listed sensor whose type matches is kept, and the scan stops there.
        for (Sensor sensor : sensorList) {
            if (sensor.getType() == TYPE_MSTAR_FALL) {
                mFallSensor = sensor;
                return true;
            }
        }
        return false;
    }
}
