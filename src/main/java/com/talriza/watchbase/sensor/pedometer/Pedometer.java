/*
 * Wraps the platform step-counter and step-detector sensors behind ISensor as a single shared
 * instance. init must run first: it stores the data listener and, only when both sensors are
 * found, fills the SensorManager and sensor fields that open needs. open registers one shared
 * listener for both sensors. That listener turns each step-counter event into a PedometerData for
 * the stored listener. close unregisters the listener from every sensor at once, and isOpen only
 * mirrors the last successful open or close call.
 */
package com.talriza.watchbase.sensor.pedometer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.talriza.watchbase.sensor.ISensor;

public class Pedometer implements ISensor<PedometerData> {

    /**
     * Holder idiom: the JVM creates INSTANCE lazily, exactly once, on the first getInstance call,
     * without explicit locking.
     */
    private static class SingletonHolder {

        static final Pedometer INSTANCE = new Pedometer();
    }

    public static Pedometer getInstance() {
        return Pedometer.SingletonHolder.INSTANCE;
    }

    /**
     * 传感器 {@link SensorManager}
     */
    private SensorManager mSensorManager;
    /**
     * 计步传感器 {@link Sensor#TYPE_STEP_DETECTOR}
     */
    private Sensor mStepDetector;
    /**
     * 计步传感器 {@link Sensor#TYPE_STEP_COUNTER}
     */
    private Sensor mStepCount;

    private ISensorDataListener<PedometerData> mPedometerDataISensor;
    private boolean isOpen;

    private Pedometer() {
    }

    @Override
    public boolean init(Context context, ISensorDataListener<PedometerData> sensorDataListener) {
        this.mPedometerDataISensor = sensorDataListener;
        boolean isSupport = isSupportPedometer(context);
        if (isSupport) {
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mStepDetector = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            mStepCount = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        }

        return isSupport;
    }

    /**
     * 注册计步传感器监听
     */
    @Override
    public boolean open() {
        // These fields stay null until init has found both sensors, so calling open first returns
        // false and registers nothing.
        if (mStepDetector == null || mStepCount == null || mSensorManager == null) {

            return false;
        }
        // Both registrations use the same listener object, which tells the two sources apart by
        // event.sensor type.
        register(mStepDetector, SensorManager.SENSOR_DELAY_NORMAL);
        register(mStepCount, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        // Returns true whenever an earlier init found support, even if open was never called.
        // Unregistering by listener alone removes it from both sensors.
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

    /**
     * Only step-counter events produce data. Each carries values[0] rounded to an int, so 1234.0f
     * gives 1234 steps, plus event.timestamp, which SensorEvent gives in nanoseconds.
     */
    private SensorEventListener mCountSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER && mPedometerDataISensor != null) {
                PedometerData pedometerData = new PedometerData();
                pedometerData.setSteps(Math.round(event.values[0]));
                pedometerData.setTime(event.timestamp);
                mPedometerDataISensor.onSensorDataReceived(pedometerData);
            }
            if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                if (event.values[0] == 1.0) {

                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 判断是否支持计步功能
     */
    private boolean isSupportPedometer(Context context) {
        // Without a context nothing can be queried, so the device is reported as unsupported.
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
        boolean support = false;
        /**
         * android.hardware.sensor.stepcounter 表示检测总步数的传感器（从开机开始计算）
         * android.hardware.sensor.stepdetector 表示检测走路的一步的传感器
         */
        boolean stepDetector = false;
        boolean stepCounter = false;
        Sensor sensorDetector = null;
        Sensor sensorCounter = null;

        // The PackageManager feature flags are only logged; support depends solely on whether
        // getDefaultSensor returns both sensors. Any exception here leaves both sensors null, so
        // the method returns false.
        try {
            stepDetector = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
            stepCounter = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER);
            // This local variable shadows the field, so the check leaves the field unset; init
            // fetches its own manager afterwards.
            SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorDetector = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            sensorCounter = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The four booleans are joined with no separator, so the log reads like
        // "truetruetruefalse" in detector-feature, counter-feature, detector-sensor,
        // counter-sensor order.
        Log.d("Pedometer", "信息:" + stepDetector + stepCounter + (sensorDetector != null) + (sensorCounter != null));

        if (sensorDetector != null && sensorCounter != null) {
            support = true;
        }

        return support;
    }
}
