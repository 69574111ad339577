/*
 * Relays the vendor-defined off-wrist detection sensor to one listener as OffWristData, through a
 * singleton. init keeps the listener, then looks up the SensorManager and walks its full sensor
 * list for the off-wrist type. The first match is kept for open, which registers the internal
 * SensorEventListener at normal delay only when both the manager and the sensor exist. close
 * unregisters it and clears the open flag. Each event's first two values are rounded to ints and
 * delivered, provided a listener was given.
 */
package com.talriza.watchbase.sensor.off_wrist_detection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.talriza.watchbase.sensor.ISensor;

import java.util.List;

/**
 * 微纳传感器-息屏
 *
 */
public class OffWrist implements ISensor<OffWristData> {
    // vendor-specific sensor type of the off-wrist detection sensor
    private static final int TYPE_MSTAR_OFF_WRIST_DETECTION = 33171034;

    private Sensor mOffWristSensor;
    private SensorManager mSensorManager;
    private ISensorDataListener<OffWristData> mOffWristDataISensor;

    private OffWrist() {
    }

    private static class SingletonHolder {
        static final OffWrist INSTANCE = new OffWrist();
    }

    /**
     * Lazily built through the holder class, so all callers share the same instance and its
     * fields.
     */
    public static OffWrist getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * OffWrist sensor data callback
     */
    private SensorEventListener mOffWristListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == TYPE_MSTAR_OFF_WRIST_DETECTION) {
                // Events arriving while no listener is set are dropped.
                if (mOffWristDataISensor == null) {
                    return;
                }

                OffWristData status = new OffWristData();
                // The float values become ints by rounding, so 3.7 gives 4. values[1] has to be
                // present.
                status.setType(Math.round(event.values[0]));
                status.setTimes(Math.round(event.values[1]));
                mOffWristDataISensor.onSensorDataReceived(status);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public boolean init(Context context, ISensorDataListener<OffWristData> listener) {
        mOffWristDataISensor = listener;
        // The result says whether the off-wrist sensor was found; false for a null context or an
        // API level below KitKat.
        return isSupportOffWrist(context);
    }

    private boolean isOpen;

    @Override
    public boolean open() {
        if (mOffWristSensor == null || mSensorManager == null) {
            return false;
        }
        // Returns false without registering if init has not found the sensor.
        mSensorManager.registerListener(mOffWristListener, mOffWristSensor, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        if (mSensorManager == null) {
            return false;
        }
        // Unregistering requires only the manager, which isSupportOffWrist sets before it
        // searches.
        mSensorManager.unregisterListener(mOffWristListener);
        isOpen = false;
        return true;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private boolean isSupportOffWrist(Context context) {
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
            // The loop ends at the first sensor with the off-wrist type.
            if (sensor.getType() == TYPE_MSTAR_OFF_WRIST_DETECTION) {
                mOffWristSensor = sensor;
                return true;
            }
        }
        return false;
    }
}
