/*
 * Exposes the vendor-defined hand-up sensor through a shared singleton. init records the listener,
 * then looks through every sensor the SensorManager lists for the hand-up type. Both the manager
 * and the found sensor are kept for open, which registers the internal listener at normal delay.
 * close unregisters that listener; it works whenever a manager was obtained, even if no hand-up
 * sensor was found. Each hand-up event is converted into a HandUpData from its first two values,
 * rounded, and passed on, but only while a listener is set.
 */
package com.talriza.watchbase.sensor.handup;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.talriza.watchbase.sensor.ISensor;

import java.util.List;

/**
 * 微纳传感器-抬手亮屏
 *
 */
public class HandUp implements ISensor<HandUpData> {
    // vendor-specific sensor type of the hand-up sensor
    private static final int TYPE_MSTAR_HAND_UP = 33171004;

    private Sensor mHandUpSensor;
    private SensorManager mSensorManager;
    private ISensorDataListener<HandUpData> mHandUpISensor;

    private HandUp() {
    }

    private static class SingletonHolder {
        static final HandUp INSTANCE = new HandUp();
    }

    /**
     * The instance is created lazily by the holder class, and its fields are shared by every
     * caller.
     */
    public static HandUp getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * handup sensor data callback
     */
    private SensorEventListener mHandUpListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == TYPE_MSTAR_HAND_UP) {
                // With no listener, events are discarded before any HandUpData is built.
                if (mHandUpISensor == null) {
                    return;
                }

                HandUpData status = new HandUpData();
                // Math.round on a float yields an int, so 2.5 becomes 3. values[1] must exist for
                // times to be filled.
                status.setType(Math.round(event.values[0]));
                status.setTimes(Math.round(event.values[1]));
                mHandUpISensor.onSensorDataReceived(status);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public boolean init(Context context, ISensorDataListener<HandUpData> listener) {
        mHandUpISensor = listener;
        // True only when the context is non-null, the API level is at least KitKat, and a matching
        // sensor exists. The listener is assigned before the check, whatever the result.
        return isSupportHandUp(context);
    }

    private boolean isOpen;

    @Override
    public boolean open() {
        if (mHandUpSensor == null || mSensorManager == null) {
            return false;
        }
        mSensorManager.registerListener(mHandUpListener, mHandUpSensor, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        if (mSensorManager == null) {
            return false;
        }
        // This clears the isOpen flag even when open never registered the listener.
        mSensorManager.unregisterListener(mHandUpListener);
        isOpen = false;
        return true;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private boolean isSupportHandUp(Context context) {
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
            // The search stops at the first sensor reporting the hand-up type.
            if (sensor.getType() == TYPE_MSTAR_HAND_UP) {
                mHandUpSensor = sensor;
                return true;
            }
        }
        return false;
    }
}
