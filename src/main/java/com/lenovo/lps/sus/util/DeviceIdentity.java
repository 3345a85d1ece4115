/*
 * Chooses one process-wide device identifier and records its kind as "imei", "sn" or "mac". init
 * tries the id from MultiSimHelper, then the build serial when the manufacturer or model matches,
 * and otherwise uses a Wi-Fi MAC address. The MAC is cached in shared preferences or read later,
 * after Wi-Fi state changes. Results live in static fields read through getDeviceId and
 * getIdSource.
 */
package com.lenovo.lps.sus.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;

public final class DeviceIdentity
{
  private static Context appContext = null;
  /**
   * getDeviceId and getIdSource return these initial values until setIdentity replaces them.
   */
  private static String deviceId = "000000000000";
  private static String idSource = "mac";
  private static final String MAC_PREF_KEY = "SUS_MAC";
  private static boolean started = false;
  private static BroadcastReceiver wifiReceiver;

  private DeviceIdentity()
  {
  }

  private static String getSerial()
  {
    // Build.SERIAL exists only from API level 9, so older platforms report no serial and fall
    // through to the MAC path.
    if (Build.VERSION.SDK_INT >= 9)
      return Build.SERIAL;
    return null;
  }

  // Picks the IMEI, else the serial number on Lenovo devices, else the Wi-Fi MAC address.
  public static void init(Context context)
  {
    // Stored first because registerWifiReceiver and tryReadMacAddress both depend on this context.
    appContext = context;
    String imei = MultiSimHelper.getDeviceId(context, 1);
    String id;
    String source;
    // A null, empty or rejected id counts as no id.
    if ((imei == null) || (imei.length() <= 0) || ("00000000".equals(imei)))
    {
      if (!isLenovoDevice())
      {
        registerWifiReceiver();
        return;
      }
      String serial = getSerial();
      SusLog.debug("SUS", "SN: " + serial);
      // A serial of "unknown", in any letter case, is treated as absent, just like null or empty.
      if ((serial == null) || (serial.length() <= 0) || (serial.equalsIgnoreCase("unknown")))
      {
        registerWifiReceiver();
        return;
      }
      id = serial.toUpperCase();
      source = "sn";
    }
    else
    {
      id = imei.toUpperCase();
      source = "imei";
    }
    setIdentity(id, source);
  }

  private static boolean isLenovoDevice()
  {
    // Checks for the fixed substring in the lowercased manufacturer name first, then in the
    // lowercased model name.
    String manufacturer = Build.MANUFACTURER.toLowerCase();
    if ((manufacturer != null) && (manufacturer.contains("lenovo")))
      return true;
    String model = Build.MODEL.toLowerCase();
    return (model != null) && (model.contains("lenovo"));
  }

  private static void setIdentity(String id, String source)
  {
    deviceId = id;
    idSource = source;
    SusLog.debug("SUS", "DeviceType&Id is Set to: " + getIdSource() + getDeviceId());
  }

  public static String getDeviceId()
  {
    return deviceId;
  }

  public static String getIdSource()
  {
    return idSource;
  }

  // Uses the MAC address if it is known, otherwise waits for Wi-Fi state changes.
  private static void registerWifiReceiver()
  {
    IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
    // No receiver is registered when a MAC is already available. Otherwise the null check keeps a
    // repeated call from registering a second receiver.
    if (tryReadMacAddress())
      return;
    if ((appContext != null) && (wifiReceiver == null))
    {
      wifiReceiver = new WifiStateReceiver();
      appContext.registerReceiver(wifiReceiver, filter);
    }
  }

  static boolean tryReadMacAddress()
  {
    // Once a MAC is stored under SUS_MAC, it is reused without asking WifiManager again.
    // appContext must already have been set by init.
    SharedPreferences preferences = appContext.getSharedPreferences("SUS_SETTINGS", 0);
    if (!preferences.contains("SUS_MAC"))
    {
      WifiManager wifiManager = (WifiManager)appContext.getSystemService("wifi");
      String macAddress = wifiManager.getConnectionInfo().getMacAddress();
      if (macAddress == null)
        return false;
      SusLog.debug("SUS", "MAC: " + macAddress);
      // Colons are removed and letters uppercased, so "aa:bb:cc:00:11:22" is stored as
      // "AABBCC001122".
      preferences.edit().putString("SUS_MAC", macAddress.replace(":", "").toUpperCase()).commit();
    }
    setIdentity(preferences.getString("SUS_MAC", deviceId), "mac");
    return true;
  }

  public static void unregisterWifiReceiver()
  {
    if ((appContext == null) || (wifiReceiver == null))
      return;
    try
    {
      appContext.unregisterReceiver(wifiReceiver);
    }
    catch (Exception e)
    {
      SusLog.error("SUS", e.getMessage());
    }
    // Cleared even when unregistering throws, so a later registerWifiReceiver can register a new
    // receiver.
    wifiReceiver = null;
  }
}
