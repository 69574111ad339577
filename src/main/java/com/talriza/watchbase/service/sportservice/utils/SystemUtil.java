/*
 * Static helpers for the sport service. They check the network by running the ping command, append
 * to a log file in app storage, and format times and paces. They also build random ids and read
 * the telephony device id.
 */
package com.talriza.watchbase.service.sportservice.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtil {

    private static final String SPORT_LOG = "sport_log.txt";
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 判断是否有网络: only exit status 0 of two pings counts as online.
     */
    public static boolean ping() {
        try {
            Process p = Runtime.getRuntime().exec("ping -c 2 -w 100 www.baidu.com");
            // waitFor blocks the calling thread until the ping process exits, and its exit status
            // decides the result.
            int status = p.waitFor();
            p.destroy();
            return status == 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Appends UTF-8 text to the app's sport log file; a failure is printed and swallowed.
     */
    public static void writeFileData(Context context, String message) {
        // MODE_APPEND creates the file on first use and adds later messages at its end, with no
        // separator between them.
        try (FileOutputStream fout = context.openFileOutput(SPORT_LOG, Context.MODE_APPEND)) {
            fout.write(message.getBytes("utf-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getSystemDateStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String createRandomId(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn independently from 62 letters and digits; a length of 0
            // gives an empty string.
            sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Seconds as HH:mm:ss, e.g. 360 gives 00:06:00.
     */
    public static String transLongToString(int seconds) {
        // Hours are not wrapped at 24. For example, 90061 gives 25:01:01.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * A pace in seconds as mm'ss", e.g. 300 gives 05'00".
     */
    public static String secToTime(int seconds) {
        // Minutes are not folded into hours. For example, 3725 gives 62'05".
        return String.format(Locale.US, "%02d'%02d\"", seconds / 60, seconds % 60);
    }

    public static double formatDouble(int scale, String value) {
        // The value is parsed from text, so formatDouble(2, "1.005") gives 1.01, where rounding
        // the double 1.005 can give 1.0. Text that is not a number throws NumberFormatException.
        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId requires the phone-state permission and throws SecurityException without it.
        return tm.getDeviceId();
    }
}
