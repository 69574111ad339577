/*
 * Provides off-wrist readings from the platform proximity sensor instead of a vendor-defined type,
 * using the same singleton init, open and close contract as OffWrist. init checks for a default
 * proximity sensor, then keeps that sensor and the SensorManager. open registers the internal
 * listener only when both are set, and close unregisters it. Each proximity event is logged and,
 * when a listener exists, converted into an OffWristData whose type is the rounded distance value.
 */
package com.talriza.watchbase.sensor.off_wrist_detection;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.talriza.watchbase.sensor.ISensor;

/**
 * 微纳传感器-息屏
 *
 */
public class OffWrist2 implements ISensor<OffWristData> {
    private Sensor mOffWristSensor;
    private SensorManager mSensorManager;
    private ISensorDataListener<OffWristData> mOffWristDataISensor;

    private OffWrist2() {}

    private static class SingletonHolder {
        static final OffWrist2 INSTANCE = new OffWrist2();
    }

    public static OffWrist2 getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * OffWrist sensor data callback
     */
    private SensorEventListener mOffWristListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Logging happens before the listener check, so events are logged even when no
                // listener is set.
                Log.d("OffWrist2", "event.values[0]:" + event.values[0]);
                if (mOffWristDataISensor == null) {
                    return;
                }

                OffWristData status = new OffWristData();
                // The proximity reading is rounded into type, so 5.0 gives 5 and 0.4 gives 0.
                status.setType(Math.round(event.values[0]));
                // A proximity event carries one value; times is read from values[1] only when present.
                status.setTimes(event.values.length > 1 ? Math.round(event.values[1]) : 0);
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
        boolean isSupOffWrist = isSupportOffWrist(context);

        if(isSupOffWrist){
            // This runs only with a non-null context, since isSupportOffWrist returns false for
            // null. The service comes from the passed context here, not from its application
            // context.
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mOffWristSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            return true;
        }
        return false;
    }

    private boolean isOpen;

    @Override
    public boolean open() {
        if (mOffWristSensor == null || mSensorManager == null) {
            return false;
        }
        mSensorManager.registerListener(mOffWristListener, mOffWristSensor, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        if (mSensorManager == null) {
            return false;
        }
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
        Sensor sensor = null;
        try {
            //传感器
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // An exception during the lookup is printed and leaves sensor null, so init reports no
            // support.
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        }catch (Exception e){
            e.printStackTrace();
        }

        // Logs the sensor found, or the text null when there is none.
        Log.d("OffWrist2",sensor+"");

        return sensor != null;
    }
}
