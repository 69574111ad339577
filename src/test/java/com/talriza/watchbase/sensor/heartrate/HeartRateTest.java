/*
 * Checks that HeartRate keeps a running max and average over the readings it accepts, and drops
 * readings sent with accuracy -1. Before init, the test zeroes the singleton's count, max and avg
 * fields directly.
 */
package com.talriza.watchbase.sensor.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 3: heart rate with its running max and average.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

    @Test
    public void keepsMaxAndRunningAverageAndDropsLostReadings() {
        Application context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        HeartRate heartRate = HeartRate.getInstance();
        // The singleton keeps its totals for the whole process.
        heartRate.count = 0;
        heartRate.max = 0;
        heartRate.avg = 0;
        List<HeartRateData> received = new ArrayList<>();
        // init fails until a heart-rate sensor is registered.
        assertFalse(heartRate.init(context, received::add));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        shadowOf(sensorManager).addSensor(sensor);
        assertTrue(heartRate.init(context, received::add));
        assertTrue(heartRate.open());

        // Trace: 70 at accuracy 3 gives count 1, max 70 and avg 70. Then 120 at accuracy -1 is
        // dropped. Then 80 gives count 2, max 80 and avg (70+80)/2 = 75.
        for (float[] reading : new float[][]{{70, 3}, {120, -1}, {80, 3}}) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[]{reading[0]}).setAccuracy((int) reading[1]).build());
        }
        heartRate.close();

        // Only two readings are delivered, because the one at -1 is not passed on.
        assertEquals(2, received.size());
        HeartRateData last = received.get(1);
        assertEquals(80, last.getHeartrate());
        // The max is 80, not 120, so a dropped reading does not touch the totals either.
        assertEquals(80, last.getMax());
        assertEquals(75, last.getAverage());
    }
}
