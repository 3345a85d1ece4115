/*
 * Acts only on the enabled state, and a missing extra defaults to unknown and is ignored. It
 * unregisters only after a successful read, so a failed read waits for the next broadcast.
 */
package com.lenovo.lps.sus.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

// Registered by DeviceIdentity while the MAC address is unknown; reads it once Wi-Fi is on.
class WifiStateReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
    if ((state == WifiManager.WIFI_STATE_ENABLED) && DeviceIdentity.tryReadMacAddress())
      DeviceIdentity.unregisterWifiReceiver();
  }
}
