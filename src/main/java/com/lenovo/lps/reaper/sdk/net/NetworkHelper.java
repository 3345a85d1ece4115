/*
 * Checks connectivity for a context the caller passes in. A null context gives false, and unlike
 * NetUtil it catches nothing, so a failure reading the connectivity service reaches the caller.
 */
package com.lenovo.lps.reaper.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkHelper {

    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
