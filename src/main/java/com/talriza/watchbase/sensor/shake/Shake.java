/*
 * Exposes a sensor found by the numeric type 33170990 through ISensor as a single shared instance.
 * Its events are reported as ShakeData holding two rounded integers. init stores the listener and
 * runs the support scan, which fills the manager and sensor fields that open needs. open and close
 * register and unregister the one listener, and isOpen tracks that.
 */
package com.talriza.watchbase.sensor.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import com.talriza.watchbase.sensor.ISensor;

import java.util.List;

public class Shake implements ISensor<ShakeData> {

    private static class SingletonHolder {

        static final Shake INSTANCE = new Shake();
    }

    public static Shake getInstance() {
        return Shake.SingletonHolder.INSTANCE;
    }

    /**
     * 传感器 {@link SensorManager}
     */
    private SensorManager mSensorManager;
    /**
     * 晃动传感器（类型 33170990）
     */
    private Sensor mShakeSensor;

    private ISensorDataListener<ShakeData> mShakeISensor;
    private boolean isOpen;

    private Shake() {
    }

    @Override
    public boolean init(Context context, ISensorDataListener<ShakeData> sensorDataListener) {
        this.mShakeISensor = sensorDataListener;

        // The support check assigns mSensorManager and mShakeSensor as side effects, so it must
        // succeed before open can.
        return isSupportShake(context);
    }

    @Override
    public boolean open() {
        if (mShakeSensor == null || mSensorManager == null) {

            return false;
        }
        mSensorManager.registerListener(mShakeListener, mShakeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        // Succeeds whenever a manager was obtained, even if the sensor was never registered.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mShakeListener);
            isOpen = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private SensorEventListener mShakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] is rounded to type and values[1] to times, so 3.5f rounds to 4.
            if (event.sensor.getType() == 33170990 && mShakeISensor != null) {
                ShakeData shakeData = new ShakeData();
                shakeData.setType(Math.round(event.values[0]));
                shakeData.setTimes(Math.round(event.values[1]));
                mShakeISensor.onSensorDataReceived(shakeData);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 判断是否支持晃动功能
     */
    private boolean isSupportShake(Context context) {
        if (context == null) {
            return false;
        }
        context = context.getApplicationContext();
        //获取系统版本号，判断是否支持运动传感器
        if (android.os.Build.VERSION.SDK_INT <  Build.VERSION_CODES.KITKAT) {
            return false;
        }

        // The manager field is assigned before the scan, so it stays set even without a matching
        // sensor.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensorList = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        // The first sensor with the expected type is cached. With no match, any sensor cached
        // earlier remains.
        for (Sensor temp : sensorList) {
            if (temp.getType() == 33170990) {
                mShakeSensor = temp;
                return true;
            }
        }

        return false;
    }
}
