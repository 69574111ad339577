package com.talriza.commonbase.communication.aidl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.talriza.commonbase.communication.listener.ICommonAidlListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone link over Bluetooth (the AIDL service that talks to the phone app);
 * not the real thing. Each getInstance() is a new link. The phone's side is played by the
 * static setAdvertiserConnect(boolean) and receive(Object), for runs and tests only.
 */
public class AidlCommunicate {
    private static final String TAG = "AidlCommunicate";
    private static final Set<AidlCommunicate> LIVE = ConcurrentHashMap.newKeySet();
    private static volatile boolean advertiserConnect;

    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private volatile WatchServiceConnectListener listener;
    private volatile boolean destroyed;

    public interface WatchServiceConnectListener {
        void onAidlServiceConnected();

        void onAidlServiceDisconnected();
    }

    private static final class Callback {
        final AidlCommunicate owner;
        final ICommonAidlListener<Object> listener;
        final Class<?> type;

        Callback(AidlCommunicate owner, ICommonAidlListener<Object> listener, Class<?> type) {
            this.owner = owner;
            this.listener = listener;
            this.type = type;
        }
    }

    private AidlCommunicate() {
    }

    /** Returns a new link; each caller owns and destroys its own. */
    public static AidlCommunicate getInstance() {
        AidlCommunicate link = new AidlCommunicate();
        LIVE.add(link);
        return link;
    }

    public void setAidlServiceConnectListener(WatchServiceConnectListener listener) {
        this.listener = listener;
    }

    /** Binds the link; onAidlServiceConnected comes later on the main looper. */
    public void initAIDL(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WatchServiceConnectListener l = listener;
            if (!destroyed && l != null) {
                l.onAidlServiceConnected();
            }
        });
    }

    /** Drops this link's listener and callbacks without calling back; safe to call twice. */
    public void onDestroy() {
        destroyed = true;
        listener = null;
        callbacks.clear();
        LIVE.remove(this);
    }

    public boolean isAdvertiserConnect() {
        return advertiserConnect;
    }

    /** Hands a message to the phone ("get_weather", "get_location", or a SportHealth with its zip's path). */
    public void sendMessage(Object message, String extra) throws RemoteException {
        if (destroyed) {
            throw new RemoteException("link destroyed");
        }
        if (!advertiserConnect) {
            throw new RemoteException("phone not connected");
        }
        Log.d(TAG, "to phone: " + message + " (" + extra + ")");
    }

    @SuppressWarnings("unchecked")
    public <T> void addOnAidlCallBack(ICommonAidlListener<T> callback, Class<T> type) {
        if (callback != null && type != null && !destroyed) {
            callbacks.add(new Callback(this, (ICommonAidlListener<Object>) callback, type));
        }
    }

    public void removeAidlCallBack(ICommonAidlListener<?> callback) {
        callbacks.removeIf(c -> c.listener == callback);
    }

    // ---- the phone's side, for runs and tests only ----

    public static void setAdvertiserConnect(boolean connected) {
        advertiserConnect = connected;
    }

    /**
     * Hands a message from the phone to the callbacks live links registered for its class,
     * on the calling thread. Returns how many callbacks were called.
     */
    public static int receive(Object message) {
        if (message == null) {
            return 0;
        }
        List<Callback> targets = new ArrayList<>();
        for (AidlCommunicate link : LIVE) {
            for (Callback c : link.callbacks) {
                if (c.type.isInstance(message)) {
                    targets.add(c);
                }
            }
        }
        int called = 0;
        for (Callback c : targets) {
            // Skip callbacks removed, or links destroyed, by an earlier callback of this round.
            if (!c.owner.destroyed && c.owner.callbacks.contains(c)) {
                c.listener.onReceiveBleData(message);
                called++;
            }
        }
        return called;
    }
}
