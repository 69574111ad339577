package talriza_os_api;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

/**
 * Stand-in for the binding to the watch's OS service (talriza_os_api); not the real thing.
 * The switches are kept in the device's Settings.System under the keys below, and
 * onServiceConnected() is posted to the main looper as soon as the object is built.
 */
public class talriza_os_api_msg {
    private static final String KEY_LCM_ALWAYS_ON = "talriza_lcm_always_on";
    private static final String KEY_TP_WAKEUP = "talriza_tp_wakeup";
    private static final String KEY_LOCATION_PROVIDERS = "talriza_location_providers";
    private static final String TAG = "talriza_os_api_msg";

    public talriza_os_api_msg(Context context) {
        new Handler(Looper.getMainLooper()).post(this::onServiceConnected);
    }

    /** Called on the main thread once the (stand-in) service is bound. */
    public void onServiceConnected() {
        Log.d(TAG, "service connected");
    }

    public talriza_os_retmsg talriza_api_setlcmevent_modem(Context context, boolean enable) {
        return putInt(context, KEY_LCM_ALWAYS_ON, enable ? 1 : 0);
    }

    public int talriza_api_getlcmevent_modem(Context context) {
        return Settings.System.getInt(context.getContentResolver(), KEY_LCM_ALWAYS_ON, 0) == 1 ? 1 : 0;
    }

    public talriza_os_retmsg talriza_api_settpevent_modem(Context context, boolean enable) {
        return putInt(context, KEY_TP_WAKEUP, enable ? 1 : 0);
    }

    public int talriza_api_gettpevent_modem(Context context) {
        return Settings.System.getInt(context.getContentResolver(), KEY_TP_WAKEUP, 0) == 1 ? 1 : 0;
    }

    /** Switches the location providers: "gps,network" or "0" (off). */
    public talriza_os_retmsg talriza_api_setlocation_data(Context context, String providers) {
        try {
            Settings.System.putString(context.getContentResolver(), KEY_LOCATION_PROVIDERS, providers);
            return talriza_os_retmsg.ok();
        } catch (RuntimeException e) {
            return talriza_os_retmsg.fail("cannot set location providers: " + e);
        }
    }

    /** Starts installing the system update found at the root of external storage (update.zip). */
    public talriza_os_retmsg talriza_api_ota_initpage() {
        File update = new File(Environment.getExternalStorageDirectory(), "update.zip");
        if (!update.isFile()) {
            return talriza_os_retmsg.fail("no update package found: " + update.getPath());
        }
        Log.d(TAG, "installing " + update.getPath());
        return talriza_os_retmsg.ok();
    }

    private static talriza_os_retmsg putInt(Context context, String key, int value) {
        try {
            Settings.System.putInt(context.getContentResolver(), key, value);
            return talriza_os_retmsg.ok();
        } catch (RuntimeException e) {
            return talriza_os_retmsg.fail("cannot write " + key + ": " + e);
        }
    }
}
