/*
 * Runs the library end to end under Robolectric, playing both the device and a watch app. It
 * starts the local platform server, adds a shadow pedometer, binds SportsService and runs one
 * outdoor run with a 0.1 km goal and a single GPS fix. It then stops and saves the run, prints
 * what reached the server's upload folder and what is left under "upload_id", and asks Weather for
 * a report. The service's timers run on real time, so idleFor alternates real sleeps with draining
 * the main looper to let the work they post run.
 */
package com.talriza.watchbase.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.talriza.watchbase.service.sportservice.IService;
import com.talriza.watchbase.service.sportservice.SportsService;
import com.talriza.watchbase.service.sportservice.bean.SportGoal;
import com.talriza.watchbase.service.sportservice.bean.SportType;
import com.talriza.watchbase.service.sportservice.utils.HProfile;
import com.talriza.watchbase.weather.IWeather;
import com.talriza.watchbase.weather.Weather;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Arrays;

/**
 * The start: Robolectric hosts the library as the watch would. This plays the host's part (the
 * platform server stand-in, the device's pedometer and GPS) and a watch app's: a short outdoor
 * run, its upload, then the weather.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchExample {

    /**
     * Sleeps in 100 ms steps and runs the main looper's pending work after each step until millis
     * have passed. The do-while idles at least once, so idleFor(0) still drains the looper.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void run() throws Exception {
        // The platform server stand-in lives in stubs/server, in the default package.
        Object server = Class.forName("PlatformServer").getMethod("start", File.class).invoke(null, (Object) null);
        File uploads = (File) server.getClass().getMethod("uploadDir").invoke(server);

        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The pedometer is registered with the shadow SensorManager before SportsService is
        // created.
        Sensor pedometer = ShadowSensor.newInstance(33171021);
        shadowOf(sensors).addSensor(pedometer);

        // onBind is called directly on the created service, and the binder is cast to SportsBinder
        // to reach the in-process IService.
        IService sport = ((SportsService.SportsBinder) Robolectric.buildService(SportsService.class).create().get()
                .onBind(new Intent())).getService();
        sport.setDataChangedListener((node, goalsDone) -> System.out.println("sport: " + node.getStep() + " steps, "
                + node.getDistance() + " km, " + node.getCal() + " cal, heart rate " + node.getHeartRate()
                + ", at " + node.getLongitude() + "," + node.getLatitude() + ", goals done " + Arrays.toString(goalsDone)));
        SportGoal goal = new SportGoal();
        goal.setDistance(0.1f);
        sport.setMode(SportType.RUN_OUTDOOR);
        sport.setGoal(goal);

        // This reading, taken before startSport, is the baseline. The 5200 steps and 3150 m read
        // later then amount to 200 steps and 0.15 km, which passes the 0.1 km goal. SportJobsTest
        // checks the same reckoning with 1000 and 1060 steps.
        walk(sensors, pedometer, 5000, 3000, 100);
        sport.startSport();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.07);
        fix.setLongitude(120.38);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        walk(sensors, pedometer, 5090, 3070, 104);
        idleFor(5500);
        walk(sensors, pedometer, 5200, 3150, 109);
        idleFor(2000);
        System.out.println("sport time: " + sport.getSportTime());
        sport.stopSport();
        // The 4 s wait gives the upload started by saveData time to reach the server before the
        // folder and the queue are printed.
        sport.saveData();
        idleFor(4000);
        System.out.println("uploaded: " + Arrays.toString(uploads.list()) + ", still queued: '"
                + new HProfile(app).getString("upload_id") + "'");

        Weather weather = Weather.getInstance();
        weather.init(app);
        weather.setOnGetWeatherListener(new IWeather.OnGetWeatherListener() {
            @Override
            public void onSuccess(String weatherJson) {
                System.out.println("weather: " + weatherJson);
            }

            @Override
            public void onFailure(String msg) {
                System.out.println("weather failed: " + msg);
            }
        });
        // Keeps the looper running for 3 s so that a weather callback can arrive before the method
        // returns.
        idleFor(3000);
    }

    private static void walk(SensorManager sensors, Sensor pedometer, float steps, float metres, float cal) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(pedometer).setValues(new float[]{steps, metres, cal}).setTimestamp(1L).build());
    }
}
