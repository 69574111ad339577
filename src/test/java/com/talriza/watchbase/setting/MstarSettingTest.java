/*
 * Checks, under Robolectric, that the shared MstarSetting reads back each switch it is set to. It
 * also checks that installUpdatezip answers false until a file named update.zip exists in external
 * storage, and true once it does.
 */
package com.talriza.watchbase.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Job 12: the watch settings through the OS service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MstarSettingTest {

    @Test
    public void settingsReadBackAndUpdateNeedsAPackage() throws Exception {
        MstarSetting setting = MstarSetting.getInstance();
        setting.init(RuntimeEnvironment.getApplication());
        // Runs anything queued on the main looper before the settings are touched.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(setting.setScreenAlwaysOn(true));
        assertTrue(setting.getScreenAlwaysOn());
        assertTrue(setting.setScreenAlwaysOn(false));
        assertFalse(setting.getScreenAlwaysOn());
        assertTrue(setting.setTpWakeUp(true));
        assertTrue(setting.getTpWakeUp());
        assertTrue(setting.setTpWakeUp(false));
        assertFalse(setting.getTpWakeUp());

        assertFalse(setting.installUpdatezip());
        // createNewFile returns true only when the file was absent, so the false answer above
        // cannot have come from a leftover file.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "update.zip").createNewFile());
        assertTrue(setting.installUpdatezip());
    }
}
