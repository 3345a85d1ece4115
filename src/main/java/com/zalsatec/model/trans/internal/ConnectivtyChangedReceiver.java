/*
 * Reports connectivity changes. On each connectivity broadcast it either pushes the current Wi-Fi
 * and overall connection flags into a TransmissionService, or tells a ConnectionListener that the
 * network changed, depending on which constructor built it. The static helpers query
 * ConnectivityManager for network states and are also called directly, for example to seed the
 * service's flags in its onCreate.
 */
package com.zalsatec.model.trans.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivtyChangedReceiver extends BroadcastReceiver {

    /**
     * Only one of service and listener is set, by whichever constructor was used; the other stays
     * null and onReceive skips it.
     */
    private TransmissionService service = null;

    private ConnectionListener listener = null;

    public ConnectivtyChangedReceiver(TransmissionService service) {
        this.service = service;
    }

    public ConnectivtyChangedReceiver(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }

        if (service != null) {
            service.setNetworkConnected(isNetworkConnected(context));
            service.setWifiConnected(isWifiConnected(context));
        }

        if (listener != null) {
            listener.onNetworkChanged();
        }
    }

    public static boolean isWifiConnected(Context context) {
        boolean connected;

        // Only the Wi-Fi network's state matters here; a missing NetworkInfo or any state other
        // than CONNECTED gives false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (info != null) {
            NetworkInfo.State wifi = info.getState();
            connected = wifi != null && wifi == NetworkInfo.State.CONNECTED;
        } else {
            connected = false;
        }

        return connected;
    }

    public static boolean isNetworkConnected(Context context) {
        boolean connected;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
        NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;

        // Connected means the Wi-Fi or the mobile network reports CONNECTED. A missing NetworkInfo
        // or any other state counts as disconnected, so a device with neither type yields false.
        connected = (wifi != null && wifi == NetworkInfo.State.CONNECTED)
                || (mobile != null && mobile == NetworkInfo.State.CONNECTED);

        return connected;
    }

    public interface ConnectionListener {
        void onNetworkChanged();
    }
}
