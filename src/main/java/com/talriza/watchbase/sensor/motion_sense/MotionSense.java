/*
 * Turns the vendor-defined motion-sense sensor into a stream of MotionSenseData for one listener,
 * through a lazily created singleton. init saves the listener and searches every sensor the
 * SensorManager reports for the motion-sense type. It keeps the manager and the first match, which
 * open needs before it can register the internal listener. close unregisters the listener whenever
 * a manager exists. Every matching event has its first two values rounded into a MotionSenseData,
 * provided a listener is present.
 */
package com.talriza.watchbase.sensor.motion_sense;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.talriza.watchbase.sensor.ISensor;

import java.util.List;

/**
 * 微纳传感器-体感
 *
 */
public class MotionSense implements ISensor<MotionSenseData> {
    // vendor-specific sensor type of the motion sense sensor
    private static final int TYPE_MSTAR_MOTION_SENSE = 33171000;

    private Sensor mMotionSenseSensor;
    private SensorManager mSensorManager;
    private ISensorDataListener<MotionSenseData> mMotionSenseISensor;

    private MotionSense() {
    }

    private static class SingletonHolder {
        static final MotionSense INSTANCE = new MotionSense();
    }

    /**
     * Every caller receives the same instance, so the listener passed to init replaces any earlier
     * one.
     */
    public static MotionSense getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * motion sense sensor data callback
     */
    private SensorEventListener mMotionSenseListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == TYPE_MSTAR_MOTION_SENSE) {
                // A null listener makes the callback return without building any data.
                if (mMotionSenseISensor == null) {
                    return;
                }

                MotionSenseData status = new MotionSenseData();
                // Rounding maps 0.49 to 0 and 0.5 to 1. The event needs at least two values for
                // times to be read.
                status.setType(Math.round(event.values[0]));
                status.setTimes(Math.round(event.values[1]));
                mMotionSenseISensor.onSensorDataReceived(status);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public boolean init(Context context, ISensorDataListener<MotionSenseData> listener) {
        mMotionSenseISensor = listener;
        // Fails for a null context, an API level below KitKat, or a device with no motion-sense
        // sensor.
        return isSupportMotionSense(context);
    }

    private boolean isOpen;

    @Override
    public boolean open() {
        if (mMotionSenseSensor == null || mSensorManager == null) {
            return false;
        }
        // Registration is what starts events; init alone only locates the sensor.
        mSensorManager.registerListener(mMotionSenseListener, mMotionSenseSensor, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        if (mSensorManager == null) {
            return false;
        }
        mSensorManager.unregisterListener(mMotionSenseListener);
        isOpen = false;
        return true;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private boolean isSupportMotionSense(Context context) {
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
        for (Sensor sensor : sensorList) {
            if (sensor.getType() == TYPE_MSTAR_MOTION_SENSE) {
                mMotionSenseSensor = sensor;
                return true;
            }
        }
        return false;
    }
}
