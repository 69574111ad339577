/*
 * A broadcast receiver stores the always city from a settings broadcast's address extra in the
 * shared weather bean file, keeping the stored fetch time and location city.
 */
package com.talriza.watchbase.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class WeatherReceiver extends BroadcastReceiver {

    String WEATHER_ACTION = "com.talriza.watchservice.settings";



    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WEATHER_ACTION)) {
            String alwaysCity = intent.getStringExtra("address");

            setAlwaysCity(alwaysCity);
        }

    }

    private void setAlwaysCity(String alwaysCity) {
        // A missing or empty extra leaves the file untouched.
        if (!TextUtils.isEmpty(alwaysCity)) {
            Log.d("WeatherReceiver", "收到常驻城市:" + alwaysCity);
            fileBean = WtFileUtil.creatFile(PARENT, WBEAN);
            if (fileBean == null) return;
            WeatherBean w = (WeatherBean) WtFileUtil.readObject(fileBean);
            WeatherBean w2 = new WeatherBean();
            // With no readable bean, lastTime stays 0 and the location city null, so the next
            // getWeather call refreshes.
            if (w == null) {
                w2.setAlwaysCity(alwaysCity);
            } else {
                w2.setAlwaysCity(alwaysCity);
                w2.setLastTime(w.getLastTime());
                w2.setLocationCity(w.getLocationCity());
            }
            WtFileUtil.writeObject(fileBean, w2);

        }
    }

    File fileBean;
    final static String PARENT = "wtData";
    final static String WBEAN = "weatherBean";
}
