/*
 * Exercises SportsService, UploadSportService and LocationWizard through their calls and
 * broadcasts. It checks the outcome through the listener's reports, the xUtils rows, the HProfile
 * upload queue and the zips in the server's upload folder. setUp gives each test a running server,
 * a cleared database handle, no phone link and four shadow sensors. It also builds a freshly
 * created, bound service whose listener appends one entry to results per report. pass and await
 * sleep on real time and drain the main looper between sleeps, so work posted by the service's
 * timers gets to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.talriza.commonbase.communication.aidl.AidlCommunicate;
import com.talriza.commonbase.communication.message.transmite.BTLocation;
import com.talriza.commonbase.communication.message.transmite.SportHealth;
import com.talriza.watchbase.location.LocationBean;
import com.talriza.watchbase.location.LocationListener;
import com.talriza.watchbase.location.LocationWizard;
import com.talriza.watchbase.sensor.heartrate.HeartRate;
import com.talriza.watchbase.service.sportservice.IService;
import com.talriza.watchbase.service.sportservice.SportsService;
import com.talriza.watchbase.service.sportservice.UploadSportService;
import com.talriza.watchbase.service.sportservice.bean.LngLat;
import com.talriza.watchbase.service.sportservice.bean.PartSport;
import com.talriza.watchbase.service.sportservice.bean.SportGoal;
import com.talriza.watchbase.service.sportservice.bean.SportNodeInfo;
import com.talriza.watchbase.service.sportservice.bean.SportType;
import com.talriza.watchbase.service.sportservice.utils.DisUtils;
import com.talriza.watchbase.service.sportservice.utils.HProfile;
import com.talriza.watchbase.service.sportservice.utils.SportDBHelper;
import com.talriza.watchbase.service.sportservice.utils.UploadSportUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Jobs 16-20: the sports service bound as a watch app binds it, with Robolectric's sensors and
 * GPS as the device, the phone link stand-in and the platform server stand-in. Its timers run for
 * real.
 */
@RunWith(RobolectricTestRunner.class)
public class SportJobsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor pedometer = ShadowSensor.newInstance(33171021);
    private final Sensor offWrist = ShadowSensor.newInstance(33171034);
    private final Sensor motion = ShadowSensor.newInstance(33171000);
    /**
     * Each entry is steps, distance, cal and then the three goal flags in listener order, with 1
     * for true and 0 for false; the tests read the last entry.
     */
    private final List<double[]> results = new ArrayList<>();
    private ServiceController<SportsService> controller;
    private IService service;
    private DbUtils db;
    private HProfile profile;
    private File uploads;

    @Before
    public void setUp() throws Exception {
        // The server is started afresh for each test, and its upload folder is where uploaded
        // looks for zips.
        uploads = PlatformServer.start(null).uploadDir();
        // The database helper keeps one DbUtils for the process; each test has a new app.
        Field utils = SportDBHelper.class.getDeclaredField("utils");
        // setAccessible lets the test write the static field whatever its declared access.
        utils.setAccessible(true);
        utils.set(null, null);
        // Starts each test with no phone link, so a sport sent to the phone is queued, as job18
        // expects.
        AidlCommunicate.setAdvertiserConnect(false);
        // The sensors are added before the service is created, so they are already present during
        // create.
        for (Sensor sensor : new Sensor[]{pedometer, offWrist, motion, ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE)}) {
            shadowOf(sensorManager).addSensor(sensor);
        }
        controller = Robolectric.buildService(SportsService.class).create();
        // Runs the work that create posted to the main looper before the binder is taken.
        idle();
        service = ((SportsService.SportsBinder) controller.get().onBind(new Intent())).getService();
        service.setDataChangedListener((node, done) -> results.add(new double[]{
                node.getStep(), node.getDistance(), node.getCal(), done[0] ? 1 : 0, done[1] ? 1 : 0, done[2] ? 1 : 0}));
        db = SportDBHelper.init(context);
        profile = new HProfile(context);
    }

    @After
    public void tearDown() {
        AidlCommunicate.setAdvertiserConnect(false);
        // The destroy test builds a new controller after its own destroy call, so this line always
        // has a live service to destroy.
        controller.destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the service's timers run for real while the main looper is kept idle. */
    private static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        // One last idle runs anything posted during the final sleep.
        idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Fails after 30 s if the condition never holds. The condition is checked before each
        // sleep, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
            idle();
        }
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(1L).build());
    }

    private void start(SportType mode, SportGoal goal) {
        service.setMode(mode);
        service.setGoal(goal);
        service.startSport();
    }

    private List<SportNodeInfo> nodes(String id) throws Exception {
        List<SportNodeInfo> rows = db.findAll(Selector.from(SportNodeInfo.class).where("belongid", "=", id));
        // A null result becomes an empty list, so callers can size or index it without a check.
        return rows == null ? new ArrayList<>() : rows;
    }

    private List<PartSport> parts(String id) throws Exception {
        List<PartSport> rows = db.findAll(Selector.from(PartSport.class).where("part_belongid", "=", id));
        return rows == null ? new ArrayList<>() : rows;
    }

    /** A whole sport with 0.1 km, as the watch records it, left unsaved; returns its id. */
    private String recordSport() throws Exception {
        // The baseline is 1000 steps and 500 m. The reading after start adds 1060 - 1000 = 60
        // steps and 600 - 500 = 100 m, which is 0.1 km.
        send(pedometer, 1000, 500, 20);
        start(SportType.WALK_INDOOR, new SportGoal());
        send(pedometer, 1060, 600, 24);
        service.stopSport();
        // The sport id is read from the newest node row, and the sport must have exactly one
        // PartSport row before its id is returned.
        String id = nodes(currentId()).get(0).getBelongId();
        assertEquals(1, parts(id).size());
        return id;
    }

    private String currentId() throws Exception {
        // Sorted descending by id, so the first row comes from the most recently written sport.
        List<SportNodeInfo> all = db.findAll(Selector.from(SportNodeInfo.class).orderBy("id", true));
        return all.get(0).getBelongId();
    }

    private boolean uploaded(String id) {
        try {
            // An id counts as uploaded only when its local rows are gone, its zip is in the
            // server's folder, and the SPORT_ZIP folder on external storage has been removed.
            return nodes(id).isEmpty() && parts(id).isEmpty() && new File(uploads, id + ".zip").exists()
                    && !new File(Environment.getExternalStorageDirectory(), "SPORT_ZIP").exists();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void job16SportSessionComputesGoalsAndWritesRows() throws Exception {
        // A distance goal of 0.05 km and a calorie goal of 1, with the time goal left at 0,
        // meaning unset.
        SportGoal goal = new SportGoal();
        goal.setDistance(0.05f);
        goal.setCal(1);
        send(pedometer, 1000, 500, 20);
        start(SportType.RUN_OUTDOOR, goal);
        // This test expects condition 1 after start, 2 when paused, 3 when resumed and 4 when
        // stopped.
        assertEquals(1, service.getSportCondition());
        assertEquals(3, service.getMode());
        assertEquals(0.05f, service.getGoal().getDistance(), 0f);
        send(pedometer, 1060, 600, 24);
        // The motion event is expected to open the heart-rate sensor, and the off-wrist event to
        // close it again.
        send(motion, 3, 1);
        assertTrue(HeartRate.getInstance().isOpen());
        send(offWrist, 0, 1);
        assertFalse(HeartRate.getInstance().isOpen());

        // Trace: 1060 - 1000 = 60 steps, 600 - 500 = 100 m = 0.1 km, and 24 - 20 = 4 cal. The
        // expected flags are 1, 0, 1: the 0.05 km and 1 cal goals are passed and the unset time
        // goal is not.
        pass(5600);
        double[] last = results.get(results.size() - 1);
        assertEquals(60, last[0], 0);
        assertEquals(0.1, last[1], 0);
        assertEquals(4.0, last[2], 0);
        assertEquals(1, last[3], 0);
        assertEquals(0, last[4], 0);
        assertEquals(1, last[5], 0);
        // Accepts 5 to 9 seconds because the sport clock runs on real time.
        assertTrue(service.getSportTime().matches("00:00:0[5-9]"));

        service.pauseSport();
        assertEquals(2, service.getSportCondition());
        String paused = service.getSportTime();
        // The sport time must stay the same across 1.1 s of pause.
        pass(1100);
        assertEquals(paused, service.getSportTime());
        service.resumeSport();
        assertEquals(3, service.getSportCondition());
        service.stopSport();
        assertEquals(4, service.getSportCondition());
        assertEquals("00:00:00", service.getSportTime());

        String id = currentId();
        List<SportNodeInfo> nodes = nodes(id);
        // Expects three node rows with type 3 on the first and the 0.1 km total on the last, and
        // two PartSport rows, each with an end time.
        assertEquals(3, nodes.size());
        assertEquals(3, nodes.get(0).getType());
        assertEquals(0.1, nodes.get(2).getDistance(), 0);
        List<PartSport> parts = parts(id);
        assertEquals(2, parts.size());
        for (PartSport part : parts) {
            assertFalse(part.getPartEndTime().isEmpty());
        }

        // The next sport's time and steps start afresh: steps walked while the pedometer was
        // closed, or after the pause that the sport is stopped in, are not counted.
        start(SportType.RUN_OUTDOOR, goal);
        // The new baseline is 1560, so steps walked between sports are dropped. 1600 - 1560 = 40,
        // and the 1700 reading after the pause adds nothing, so the last node holds 40 steps.
        send(pedometer, 1560, 800, 30);
        send(pedometer, 1600, 840, 32);
        service.pauseSport();
        assertEquals("00:00:00", service.getSportTime());
        send(pedometer, 1700, 900, 36);
        service.stopSport();
        List<SportNodeInfo> next = nodes(currentId());
        assertEquals(40, next.get(next.size() - 1).getStep());
    }

    @Test
    public void job16DestroyDuringASportClosesItsSensors() {
        start(SportType.RUN_OUTDOOR, new SportGoal());
        assertTrue(HeartRate.getInstance().isOpen());
        // The destroy happens mid-sport. A new controller is built afterwards so that tearDown has
        // a service to destroy.
        controller.destroy();
        assertFalse(HeartRate.getInstance().isOpen());
        controller = Robolectric.buildService(SportsService.class).create();
    }

    @Test
    public void job16RideTakesDistanceFromWatchThenPhonePositions() throws Exception {
        // GPS is enabled so that LocationWizard requests updates from it.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The reading carries 0 m, so any distance the ride records comes from positions.
        send(pedometer, 1000, 0, 0);
        start(SportType.RIDE, new SportGoal());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(36.0);
        fix.setLongitude(120.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        pass(5600);
        // One fix alone gives 0 km, which matches DisUtils returning 0 while the earlier point is
        // still (0, 0).
        assertEquals(0, results.get(results.size() - 1)[1], 0);

        BTLocation phone = new BTLocation();
        phone.setLatitude(36.01);
        phone.setLongitude(120.0);
        phone.setLocationTime(System.currentTimeMillis());
        // The phone's position arrives as a broadcast carrying a BTLocation under
        // "phone_location_ok".
        context.sendBroadcast(new Intent("com.talriza.bt.location.ok").putExtra("phone_location_ok", phone));
        pass(2100);
        service.stopSport();

        LngLat a = new LngLat();
        a.setLatitude(36.0);
        a.setLongitude(120.0);
        LngLat b = new LngLat();
        b.setLatitude(36.01);
        b.setLongitude(120.0);
        double expected = DisUtils.calculateLineDistance(a, b);
        // 0.01° of latitude along a meridian is about 1.112 km.
        assertEquals(1.112, expected, 0.001);
        assertEquals(expected, results.get(results.size() - 1)[1], 0.001);

        // The next ride's first fix adds no distance from this ride's last point.
        start(SportType.RIDE, new SportGoal());
        send(pedometer, 1000, 0, 0);
        BTLocation next = new BTLocation();
        next.setLatitude(36.02);
        next.setLongitude(120.0);
        next.setLocationTime(System.currentTimeMillis());
        context.sendBroadcast(new Intent("com.talriza.bt.location.ok").putExtra("phone_location_ok", next));
        idle();
        service.stopSport();
        List<SportNodeInfo> ride = nodes(currentId());
        // 0 km is expected, so the new ride does not measure from the last ride's 36.01 to the new
        // 36.02.
        assertEquals(0, ride.get(ride.size() - 1).getDistance(), 0);
    }

    @Test
    public void job16LocationFailsWithoutAnEnabledProvider() {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, startLocation is expected to report exactly one failure.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        List<String> failures = new ArrayList<>();
        LocationWizard wizard = LocationWizard.getInstance();
        wizard.setLocationListener(new LocationListener() {
            @Override
            public void onLocationSuccess(LocationBean locationBean) {
            }

            @Override
            public void onLocationFailure(String locationResult) {
                failures.add(locationResult);
            }
        });
        wizard.startLocation(context, 12000);
        assertEquals(List.of("no enabled location provider"), failures);
    }

    @Test
    public void job17SaveWithoutDistanceDeletesTheRows() throws Exception {
        // The sport has a baseline but no later reading, so it has no distance, and saveData is
        // expected to delete its rows instead of uploading them.
        send(pedometer, 1000, 500, 20);
        start(SportType.RUN_OUTDOOR, new SportGoal());
        service.stopSport();
        String id = currentId();
        service.saveData();
        assertTrue(nodes(id).isEmpty());
        assertTrue(parts(id).isEmpty());
    }

    @Test
    public void job17SaveUploadsTheSportAndDeletesIt() throws Exception {
        String id = recordSport();
        service.saveData();
        await(() -> uploaded(id));
        // A successful upload leaves nothing in the queue.
        assertEquals("", profile.getString("upload_id"));
    }

    @Test
    public void job17FailedUploadQueuesTheId() throws Exception {
        String id = recordSport();
        // The server is down during the save. finally restarts it on the same folder whether or
        // not the await succeeds.
        PlatformServer.stop();
        try {
            service.saveData();
            await(() -> id.equals(profile.getString("upload_id")));
        } finally {
            PlatformServer.start(uploads);
        }
        // The rows stay in place and no zip reached the server.
        assertEquals(1, nodes(id).size());
        assertFalse(new File(uploads, id + ".zip").exists());
    }

    @Test
    public void job18SportToPhoneQueuesWithoutPhoneAndDropsIdsOutsideTheZipFolder() throws Exception {
        // "../x" would point outside the zip folder and is expected not to be queued; the plain id
        // "abc" is queued because the phone link is off.
        context.sendBroadcast(new Intent("com.talriza.pass_single_sport").putExtra("id", "../x"));
        idle();
        assertEquals("", profile.getString("upload_id"));
        context.sendBroadcast(new Intent("com.talriza.pass_single_sport").putExtra("id", "abc"));
        idle();
        assertEquals("abc", profile.getString("upload_id"));
    }

    @Test
    public void job18SportToPhoneAndThePhonesReply() throws Exception {
        String id = recordSport();
        // With the phone link up, the log is cleared so that only this send's messages are
        // searched.
        AidlCommunicate.setAdvertiserConnect(true);
        ShadowLog.clear();
        context.sendBroadcast(new Intent("com.talriza.pass_single_sport").putExtra("id", id));
        idle();
        assertTrue(ShadowLog.getLogsForTag("SportsService").stream().anyMatch(l -> l.msg.equals("蓝牙上传完成")));
        assertEquals("", profile.getString("upload_id"));

        SportHealth reply = new SportHealth();
        reply.setName(id);
        reply.setSuccess(false);
        // A failed reply is expected to queue the id and keep the rows; the successful reply that
        // follows deletes them.
        AidlCommunicate.receive(reply);
        assertEquals(id, profile.getString("upload_id"));
        assertEquals(1, parts(id).size());
        reply.setSuccess(true);
        AidlCommunicate.receive(reply);
        assertTrue(nodes(id).isEmpty());
        assertTrue(parts(id).isEmpty());
    }

    @Test
    public void job19ConnectivityChangeUploadsTheQueue() throws Exception {
        String first = recordSport();
        String second = recordSport();
        // The queue holds ids joined by "_".
        profile.setString("upload_id", first + "_" + second);
        // The connectivity broadcast is expected to upload every queued id and then empty the
        // queue.
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        await(() -> uploaded(first) && uploaded(second));
        assertEquals("", profile.getString("upload_id"));

        // A later batch with nothing queued uploads just its own sport.
        String third = recordSport();
        // A batch call with "true" and an empty queue is expected to upload just the given sport.
        new UploadSportUtil(context).execute(third, "true");
        await(() -> uploaded(third));
    }

    @Test
    public void job20UploadServiceUploadsEachSportInTurn() throws Exception {
        String id = recordSport();
        String batch = recordSport();
        // A text left by an earlier try that did not reach the server is written afresh.
        File stale = new File(Environment.getExternalStorageDirectory(), "SPORT_TXT/" + batch + ".txt");
        stale.getParentFile().mkdirs();
        // A text file beginning "*stale" is left in SPORT_TXT for the batch id, and the upload is
        // expected to succeed regardless.
        Files.writeString(stale.toPath(), "*stale\n");
        // A batch with nothing queued, then a single sport before the batch's reply.
        Intent intent = new Intent(context, UploadSportService.class).putExtra("sportid", batch).putExtra("isbatch", true);
        // Two start commands with start ids 1 and 2: first the batch, then the single sport,
        // before the batch's reply.
        ServiceController<UploadSportService> upload = Robolectric.buildService(UploadSportService.class, intent).create().startCommand(0, 1);
        upload.withIntent(new Intent(intent).putExtra("sportid", id).putExtra("isbatch", false)).startCommand(0, 2);
        await(() -> uploaded(id) && uploaded(batch));
        assertEquals("", profile.getString("upload_id"));
        upload.destroy();
    }
}
