/*
 * Answers connectivity questions for the update SDK from the system ConnectivityManager.
 */
package com.lenovo.lps.sus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
  /**
   * Set by init. Until init runs, isNetworkRestricted answers false, meaning not restricted.
   */
  private static Context appContext;

  private NetworkUtils()
  {
  }

  public static void init(Context context)
  {
    appContext = context.getApplicationContext();
  }

  public static boolean isNetworkAvailable(Context context)
  {
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing manager or no active network counts as offline.
    NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
    return (info != null) && info.isConnected();
  }

  // Restricted: no connection, or a metered one on which the SDK keeps quiet.
  public static boolean isNetworkRestricted()
  {
    if (appContext == null)
      return false;
    ConnectivityManager manager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A metered connection counts as restricted even when it is connected.
    return !isNetworkAvailable(appContext) || manager.isActiveNetworkMetered();
  }
}
