/*
 * Reports the connectivity of the SDK's stored context. Each public method asks active() for the
 * current NetworkInfo and treats a null as offline. Nothing is kept between calls, so every answer
 * reflects the network at that moment.
 */
package com.lenovo.lps.reaper.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;

/** The active network of the app's context. */
public final class NetUtil {

    /**
     * Any exception on the way, for example from a null context, is caught and turned into null,
     * so callers never see one and simply read the device as offline.
     */
    private static NetworkInfo active() {
        try {
            Context context = ReaperConfig.getInstance().getContext();
            return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = active();
        return info != null && info.isConnected();
    }

    /** 0 none, 1 wifi or another non-mobile network, 2 mobile 3G or faster, 3 mobile 2G. */
    public static int getNetworkType() {
        NetworkInfo info = active();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        // The listed subtypes are the 2G radios and give 3; every other mobile subtype, unknown
        // and newer ones included, counts as 3G or faster and gives 2.
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return 3;
        default:
            return 2;
        }
    }

    /** The ConnectivityManager type of the connected network, -1 when offline. */
    public static int getNetworkStatus() {
        NetworkInfo info = active();
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    public static int getNetSubType() {
        NetworkInfo info = active();
        // Unlike the methods above, this skips the isConnected check, so a disconnected network
        // still reports its subtype; only a missing NetworkInfo gives -1.
        return info == null ? -1 : info.getSubtype();
    }
}
