/*
 * Reacts to connectivity broadcasts by checking the active network. If a NetworkChangeListener was
 * given, it is told whether a network is available. Instances built with the no-argument
 * constructor have no listener, so whenever a network becomes available they log in again with the
 * saved account instead. Instances built with a listener only forward availability changes and
 * never start a login.
 */
package com.zalsatec.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalsatec.AppContext;
import com.zalsatec.controller.file.LoginController;
import com.zalsatec.util.helper.AppPreferences;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private String deviceId;
    private NetworkChangeListener listener;

    public ConnectivityChangeReceiver(){

    }
    public ConnectivityChangeReceiver(NetworkChangeListener changeUilListener) {
        listener = changeUilListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Read before the action check so that configureAuthType can pass it on.
        deviceId = telephonyManager.getDeviceId();
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d("ConnectivityChangeReceiver", "Network state changed");
            ConnectivityManager conn = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            // The device counts as online only when an active network exists and reports itself
            // available.
            if (netInfo != null && netInfo.isAvailable()) {
                if (listener == null) {
                    configureAuthType();
                }

                if (null != listener) {
                    listener.onNetworkAvailable();
                }
                Log.d("ConnectivityChangeReceiver", "Current Network: " + netInfo.getTypeName());
            } else {
                Log.d("ConnectivityChangeReceiver", "No available network");
                if (null != listener) {
                    listener.onNetworkUnavailable();
                }
            }
        }
    }

    public interface NetworkChangeListener {
        void onNetworkAvailable();

        void onNetworkUnavailable();
    }

    /**
     * The auth type string depends on whether a private data center is set in the preferences. It
     * is set on the controller before loginWithSavedAccount so that the login uses it.
     */
    private void configureAuthType() {
        LoginController controller = new LoginController();
        if (AppPreferences.getInstance().isPrivateDc()) {
            controller.setAuthType("auth_type_box");
        } else {
            controller.setAuthType("auth_type_ent");
        }
        controller.loginWithSavedAccount(deviceId);
    }
}
