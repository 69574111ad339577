/*
 * Wraps LocationManager in one shared instance. startLocation registers a single platform listener
 * with every enabled gps or network provider. Each fix becomes a LocationBean and goes to
 * whichever LocationListener is set when the fix arrives. stopLocation removes that one listener
 * from all providers at once, and failures go through failure to the same listener.
 */
package com.talriza.watchbase.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Singleton over Android's LocationManager: asks the gps and network providers for updates and
 * hands each fix to the listener as a LocationBean.
 */
public class LocationWizard {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager mLocationManager;
    private LocationListener mListener;

    private LocationWizard() {
    }

    private static class SingletonHolder {
        /**
         * Created on the first getInstance call through class initialisation, which the JVM runs
         * once even with concurrent callers.
         */
        static final LocationWizard INSTANCE = new LocationWizard();
    }

    public static LocationWizard getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setLocationListener(LocationListener listener) {
        mListener = listener;
    }

    /**
     * A single instance is shared by both providers, so the one removeUpdates call in stopLocation
     * cancels every request.
     */
    private final android.location.LocationListener mFixListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationBean bean = new LocationBean();
            bean.setLongitude(location.getLongitude());
            bean.setLatitude(location.getLatitude());
            // The stamp is the local time of receipt, not the fix's own Location time.
            bean.setCallBackTime(String.valueOf(System.currentTimeMillis()));
            if (mListener != null) {
                mListener.onLocationSuccess(bean);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Requests updates every intervalMs from each enabled provider, on the main looper.
     */
    public void startLocation(Context context, int intervalMs) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean requested = false;
        try {
            for (String provider : PROVIDERS) {
                if (mLocationManager.isProviderEnabled(provider)) {
                    // A minimum distance of 0 asks for every fix regardless of movement, and
                    // passing the main looper delivers the callbacks on the main thread.
                    mLocationManager.requestLocationUpdates(provider, intervalMs, 0, mFixListener, Looper.getMainLooper());
                    requested = true;
                }
            }
        } catch (SecurityException e) {
            Log.d("LocationWizard", "定位失败:" + e.getMessage());
            // A SecurityException ends the loop, so any later provider is not tried. The return
            // also skips the no-provider report.
            failure("no location permission: " + e.getMessage());
            return;
        }
        if (!requested) {
            // Reached when neither provider is enabled, which is the case
            // job16LocationFailsWithoutAnEnabledProvider asserts.
            failure("no enabled location provider");
        }
    }

    public void stopLocation() {
        // Before the first startLocation there is no manager, and stopping does nothing.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mFixListener);
        }
    }

    private void failure(String reason) {
        // With no listener set, a failure is dropped without any report.
        if (mListener != null) {
            mListener.onLocationFailure(reason);
        }
    }
}
