// Stand-in for the DroidNet connectivity library (not served by any registry here): it watches the
// device's connectivity through ConnectivityManager and tells each listener when it changes.
package com.droidnet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class DroidNet {
    private static DroidNet instance;

    private final Context context;
    private final List<DroidListener> listeners = new ArrayList<>();
    private boolean connected;

    private DroidNet(Context context) {
        this.context = context.getApplicationContext();
        connected = isConnected();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean now = isConnected();
                if (now == connected) return;
                connected = now;
                for (DroidListener listener : new ArrayList<>(listeners)) {
                    listener.onInternetConnectivityChanged(now);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static DroidNet init(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new DroidNet(context);
        return instance;
    }

    public static DroidNet getInstance() {
        if (instance == null) throw new IllegalStateException("DroidNet.init(context) was not called");
        return instance;
    }

    /** The new listener is told the current state at once. */
    public void addInternetConnectivityListener(DroidListener listener) {
        listeners.add(listener);
        listener.onInternetConnectivityChanged(connected);
    }

    public void removeInternetConnectivityChangeListener(DroidListener listener) {
        listeners.remove(listener);
    }

    public void removeAllInternetConnectivityChangeListeners() {
        listeners.clear();
    }

    /**
     * Connected means only that the active network says so. Unlike DroidNet, which also checks
     * that a host on the internet answers, this stub sends no request.
     */
    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
