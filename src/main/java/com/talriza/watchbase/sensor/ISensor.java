package com.talriza.watchbase.sensor;

import android.content.Context;

/**
 * Common lifecycle of the sensor wrappers: init finds the sensor and keeps the listener, open
 * registers it, close unregisters it.
 */
public interface ISensor<T> {

    boolean init(Context context, ISensorDataListener<T> listener);

    boolean open();

    boolean close();

    /**
     * job16 reads this on HeartRate to see it open with a sport and close after an off-wrist
     * event.
     */
    boolean isOpen();

    /**
     * Receives each reading of the sensor, converted to its data class.
     */
    interface ISensorDataListener<T> {
        void onSensorDataReceived(T data);
    }
}
