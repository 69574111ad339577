/*
 * Reads the platform heart-rate sensor through a singleton and reports each reading together with
 * a running peak and a running mean. init confirms that the API level and the device offer a
 * default heart-rate sensor, then keeps that sensor and the SensorManager. open registers the
 * internal listener and close unregisters it. Readings flagged with accuracy -1 are dropped; every
 * other reading updates count, max and avg before a HeartRateData is passed to the listener. These
 * counters belong to the singleton and are not reset by init, open or close, so the statistics
 * carry over between sessions.
 */
package com.talriza.watchbase.sensor.heartrate;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.talriza.watchbase.sensor.ISensor;
import com.talriza.watchbase.service.sportservice.utils.SportMathUtil;

public class HeartRate implements ISensor<HeartRateData> {

    private final static String TAG = "HeartRate";
    private SensorManager mSensorManager;
    private Sensor mHeartRateSensor;

    private HeartRate() {
    }

    private static class SingletonHolder {
        static final HeartRate INSTANCE = new HeartRate();
    }

    public static HeartRate getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * heartRate sensor data callback
     */
    private ISensorDataListener<HeartRateData> mHeartRateDataISensor;


    /**
     * count, max and avg are updated only from the sensor callback. max starts at 0, so the first
     * positive reading becomes the peak.
     */
    int count = 0;//发送数据计数 求平均值
    int max = 0;//峰值
    float avg = 0;

    private SensorEventListener mHeartRateListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_HEART_RATE) {
                if (mHeartRateDataISensor == null) {
                    return;
                }
                HeartRateData status = new HeartRateData();
                // -1 equals SensorManager.SENSOR_STATUS_NO_CONTACT. Such a reading reaches neither
                // the statistics nor the listener.
                if (event.accuracy == -1) {
                    Log.d(TAG, "心率舍弃数据失联" + event.values[0]);
                } else {
                    count++;
                    float currentData = event.values[0];
                    int data = Math.round(currentData);
                    Log.d(TAG, "原始值:" + data);
                    status.setHeartrate(data);

                    // count wraps from 1000 back to 1, which sends the branch below to restart the
                    // mean from the current reading. For example, the 1000th reading of 90 sets
                    // avg to 90 whatever came before.
                    if (count == 1000) {
                        count = 1;
                    }
                    if (data > max) {
                        max = data;
                    }
                    status.setMax(max);
                    if (count == 1) {
                        avg = currentData;
                    } else if (count > 1) {
                        // Running mean: with count = 2, avg = 70 and reading 80, avg becomes
                        // 70 + 10/2 = 75.
                        float dif = SportMathUtil.sub(currentData, avg);
                        float dis = SportMathUtil.div(dif, count);
                        avg = SportMathUtil.add(avg, dis);
                    }
                    status.setAverage(Math.round(avg));
                    mHeartRateDataISensor.onSensorDataReceived(status);
                }
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public boolean init(Context context, ISensorDataListener<HeartRateData> listener) {
        mHeartRateDataISensor = listener;
        boolean isSupport = isSupportHeartRate(context);
        if (isSupport) {
            // context is non-null here, because isSupportHeartRate returns false for null.
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
            return true;
        }
        return false;
    }

    private boolean isOpen;

    @Override
    public boolean open() {
        if (mHeartRateSensor == null || mSensorManager == null) {
            return false;
        }
        mSensorManager.registerListener(mHeartRateListener, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
        isOpen = true;
        return true;
    }

    @Override
    public boolean close() {
        if (mSensorManager == null) {
            return false;
        }

        mSensorManager.unregisterListener(mHeartRateListener);
        isOpen = false;
        return true;
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    private boolean isSupportHeartRate(Context context) {
        if (context == null) {
            return false;
        }
        context = context.getApplicationContext();
        // Sensor.TYPE_HEART_RATE exists only from API level 20 (KitKat watch).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return false;
        }
        Sensor heartRateSensor = null;
        try {
            //传感器
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // An exception from the lookup is printed and leaves the sensor null, so support is
            // reported as false.
            heartRateSensor = sensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return heartRateSensor != null;
    }
}
