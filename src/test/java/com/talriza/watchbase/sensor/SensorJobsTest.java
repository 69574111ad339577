/*
 * Exercises each sensor singleton through the shared ISensor cycle of init, open, isOpen and
 * close, using Robolectric's shadow SensorManager as the device. deliverOne is the common path. It
 * calls init before the sensor type exists and expects false, then registers a shadow sensor and
 * calls init again, then opens, sends one event, closes and sends another. It asserts that only
 * the first event arrives. Each test then checks how that singleton turned the raw float values
 * into its data object. The step counter needs two sensors and has its own test, and Sleep's file
 * writing is checked through the app's private files.
 */
package com.talriza.watchbase.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talriza.watchbase.sensor.fall.Fall;
import com.talriza.watchbase.sensor.fall.FallData;
import com.talriza.watchbase.sensor.handup.HandUp;
import com.talriza.watchbase.sensor.handup.HandUpData;
import com.talriza.watchbase.sensor.motion_sense.MotionSense;
import com.talriza.watchbase.sensor.motion_sense.MotionSenseData;
import com.talriza.watchbase.sensor.off_wrist_detection.OffWrist;
import com.talriza.watchbase.sensor.off_wrist_detection.OffWrist2;
import com.talriza.watchbase.sensor.off_wrist_detection.OffWristData;
import com.talriza.watchbase.sensor.pedometer.Pedometer;
import com.talriza.watchbase.sensor.pedometer.Pedometer2;
import com.talriza.watchbase.sensor.pedometer.PedometerData;
import com.talriza.watchbase.sensor.pedometer.PedometerData2;
import com.talriza.watchbase.sensor.sedentary.Sedentary;
import com.talriza.watchbase.sensor.sedentary.SedentaryData;
import com.talriza.watchbase.sensor.shake.Shake;
import com.talriza.watchbase.sensor.shake.ShakeData;
import com.talriza.watchbase.sensor.sleep.Sleep;
import com.talriza.watchbase.sensor.sleep.SleepData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 1-11: each sensor singleton as a watch app uses it, with Robolectric's sensor manager as
 * the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    /**
     * Sends one event with the given values and timestamp, at accuracy 3, to every listener
     * registered on the shadow manager. The timestamp lets tests check which event the data came
     * from.
     */
    static void send(SensorManager manager, Sensor sensor, long timestamp, float... values) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(timestamp).setAccuracy(3).build());
    }

    /**
     * init fails without the sensor and succeeds with it; after open one event reaches the
     * listener, and after close none does.
     */
    private <T> T deliverOne(ISensor<T> sensor, int type, float... values) {
        List<T> received = new ArrayList<>();
        // init reports false while no sensor of the requested type is registered.
        assertFalse(sensor.init(context, received::add));
        Sensor device = ShadowSensor.newInstance(type);
        shadowOf(sensorManager).addSensor(device);
        assertTrue(sensor.init(context, received::add));
        assertTrue(sensor.open());
        assertTrue(sensor.isOpen());
        send(sensorManager, device, 77L, values);
        assertTrue(sensor.close());
        assertFalse(sensor.isOpen());
        // This event, with timestamp 78, is sent after close and must not be counted; only the one
        // at 77 may arrive.
        send(sensorManager, device, 78L, values);
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void fallRoundsTypeAndTimes() {
        // Both 1.6 and 2.4 come out as 2, so the values are rounded; truncating would give 1 for
        // the type.
        FallData data = deliverOne(Fall.getInstance(), 33170998, 1.6f, 2.4f);
        assertEquals(2, data.getType());
        assertEquals(2, data.getTimes());
    }

    @Test
    public void handUp() {
        // values[0] becomes the type and values[1] the times.
        HandUpData data = deliverOne(HandUp.getInstance(), 33171004, 1f, 3f);
        assertEquals(1, data.getType());
        assertEquals(3, data.getTimes());
    }

    @Test
    public void motionSense() {
        MotionSenseData data = deliverOne(MotionSense.getInstance(), 33171000, 3f, 1f);
        assertEquals(3, data.getType());
        assertEquals(1, data.getTimes());
    }

    @Test
    public void offWrist() {
        OffWristData data = deliverOne(OffWrist.getInstance(), 33171034, 0f, 4f);
        assertEquals(0, data.getType());
        assertEquals(4, data.getTimes());
    }

    @Test
    public void offWristByProximity() {
        // The proximity sensor sends a single value, and it becomes the type.
        OffWristData data = deliverOne(OffWrist2.getInstance(), Sensor.TYPE_PROXIMITY, 5f);
        assertEquals(5, data.getType());
    }

    @Test
    public void sedentary() {
        SedentaryData data = deliverOne(Sedentary.getInstance(), 33171026, 1f, 6f);
        assertEquals(1, data.getType());
        assertEquals(6, data.getTimes());
    }

    @Test
    public void shake() {
        ShakeData data = deliverOne(Shake.getInstance(), 33170990, 2f, 5f);
        assertEquals(2, data.getType());
        assertEquals(5, data.getTimes());
    }

    @Test
    public void vendorPedometerDividesDistanceBy1000() {
        // The distance of 2500 is divided by 1000 to give 2.5. Calories pass through unchanged,
        // and the time is the event timestamp, 77.
        PedometerData2 data = deliverOne(Pedometer2.getInstance(), 33171021, 120f, 2500f, 8.5f);
        assertEquals(120, data.getSteps());
        assertEquals(2.5f, data.getDistance(), 0f);
        assertEquals(8.5f, data.getCal(), 0f);
        assertEquals(77L, data.getTime());
    }

    @Test
    public void sleepKeepsThePackedValues() {
        // Each packed value comes back as the same integer, unsplit.
        SleepData data = deliverOne(Sleep.getInstance(), 33171009, 1203f, 1112f, 2330f);
        assertEquals(1203, data.getTimesAndType());
        assertEquals(1112, data.getMonthAndDay());
        assertEquals(2330, data.getHourAndMinute());
    }

    @Test
    public void sleepWriteFileDataAppends() throws Exception {
        // Two writes to one name leave both texts in order, so the method appends rather than
        // overwrites; the file is read back as UTF-8.
        Sleep.getInstance().writeFileData(context, "sleep.txt", "睡眠1\n");
        Sleep.getInstance().writeFileData(context, "sleep.txt", "睡眠2\n");
        try (FileInputStream in = context.openFileInput("sleep.txt")) {
            assertEquals("睡眠1\n睡眠2\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void stepCounterNeedsBothSensorsAndPassesOnlyCounterEvents() {
        Pedometer pedometer = Pedometer.getInstance();
        List<PedometerData> received = new ArrayList<>();
        Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(counter);
        // With only the counter registered, init still fails; the detector is needed too.
        assertFalse(pedometer.init(context, received::add));
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensorManager).addSensor(detector);
        assertTrue(pedometer.init(context, received::add));
        assertTrue(pedometer.open());
        // The detector event is not forwarded. Only counter events reach the callback.
        send(sensorManager, detector, 1L, 1f);
        // The counter value 1234.4 becomes 1234 steps, with time 2.
        send(sensorManager, counter, 2L, 1234.4f);
        assertTrue(pedometer.close());
        // Sent after close, this must not arrive.
        send(sensorManager, counter, 3L, 1240f);
        assertEquals(1, received.size());
        assertEquals(1234, received.get(0).getSteps());
        assertEquals(2L, received.get(0).getTime());
    }
}
