/*
 * Plain JUnit checks of the sport utilities. They cover time and pace text, decimal arithmetic and
 * rounding, point-to-point distance, the order of calls on SportsTimer, and zipping and deleting
 * upload folders.
 */
package com.talriza.watchbase.service.sportservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talriza.watchbase.service.sportservice.bean.LngLat;
import com.talriza.watchbase.service.sportservice.timer.SportsTimer;
import com.talriza.watchbase.service.sportservice.timer.SportsTimerTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The rules the sport records rest on: time and pace text, exact sums, distances and the zip of
 * an upload.
 */
public class SportRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void timeAndPaceText() {
        // 360 s is 6 minutes, and 3661 s is 1 h, 1 min and 1 s.
        assertEquals("00:06:00", SystemUtil.transLongToString(360));
        assertEquals("01:01:01", SystemUtil.transLongToString(3661));
        // 300 s comes out as minutes'seconds", here 05'00".
        assertEquals("05'00\"", SystemUtil.secToTime(300));
        // 14.99951 to 3 places rounds 14.9995 up, giving 15.0.
        assertEquals(15.0, SystemUtil.formatDouble(3, "14.99951"), 0);
    }

    @Test
    public void decimalArithmeticIsExactAndRoundsHalfUp() {
        // In plain double arithmetic, 0.3 - 0.2 gives 0.09999999999999998, so exact equality with
        // 0.1 shows decimal arithmetic.
        assertEquals(0.1, SportMathUtil.sub(0.3, 0.2), 0);
        // Half-up rounding to 3 places turns 1.2345 into 1.235.
        assertEquals(1.235, SportMathUtil.round(1.2345, 3), 0);
    }

    @Test
    public void distanceIsZeroUntilBothPointsHaveAFix() {
        LngLat none = new LngLat();
        LngLat qingdao = new LngLat();
        qingdao.setLongitude(120.38);
        qingdao.setLatitude(36.07);
        LngLat north = new LngLat();
        north.setLongitude(120.38);
        north.setLatitude(37.07);
        // A LngLat with no coordinates set gives distance 0.
        assertEquals(0, DisUtils.calculateLineDistance(none, qingdao), 0);
        // One degree of latitude is about 111.2 km, so the result is in kilometres.
        assertEquals(111.2, DisUtils.calculateLineDistance(qingdao, north), 0.1);
    }

    @Test
    public void aTimerStoppedWhilePausedIsNotResumedBesideItsRestart() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // With a 0 delay and a 400 ms period, about three runs fit in one second.
        SportsTimer timer = new SportsTimer(new SportsTimerTask(new TimerTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        }), 0, 400);
        timer.start();
        timer.pause();
        // Stopped while paused, then resumed. The later restart and resume must not bring the old
        // schedule back alongside the new one, or the count would pass 3.
        timer.stop();
        timer.resume();
        // Any runs from the stopped timer are cleared so that only the restarted schedule is
        // counted.
        runs.set(0);
        timer.start();
        timer.resume();
        Thread.sleep(1000);
        timer.stop();
        assertTrue(runs.get() <= 3);
    }

    @Test
    public void zipsAFileOrAFolderAndDeletesAll() throws Exception {
        File dir = folder.newFolder("SPORT_TXT");
        File txt = new File(dir, "abc.txt");
        Files.writeString(txt.toPath(), "*abc,3\n");
        String zip = new File(folder.getRoot(), "abc.zip").getPath();
        // On success zip returns the target path, and a single file is stored under its own name.
        assertEquals(zip, CompressUtil.zip(txt.getPath(), zip, false, ""));
        assertEquals(List.of("abc.txt"), entries(zip));
        // With true, the folder itself becomes a directory entry that prefixes its files.
        assertEquals(zip, CompressUtil.zip(dir.getPath(), zip, true, ""));
        assertEquals(List.of("SPORT_TXT/", "SPORT_TXT/abc.txt"), entries(zip));
        // A non-empty password makes zip return null.
        assertNull(CompressUtil.zip(dir.getPath(), zip, false, "secret"));

        // The folder is removed together with its contents.
        CompressUtil.deleteAll(dir.getPath());
        assertFalse(dir.exists());
    }

    /**
     * Lists the entry names in the order the zip stores them.
     */
    private static List<String> entries(String zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }
}
