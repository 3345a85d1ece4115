/*
 * Reads device identifiers from platform services, turning null into "" and any thrown exception,
 * such as a missing permission or missing hardware, into "". One instance per process holds the
 * application context. Only the IMEIs are cached; the other getters ask the platform on each call.
 */
package com.lenovo.lps.reaper.sdk.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/** The device's ids; one that the platform refuses (no permission, no hardware) reads as "". */
public final class DeviceIdProvider {
    private static DeviceIdProvider instance;
    private final Context context;
    private String[] imeis;

    private DeviceIdProvider(Context context) {
        // The application context is kept, so the singleton doesn't hold on to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DeviceIdProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdProvider(context);
        }
        return instance;
    }

    private TelephonyManager phone() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** The IMEIs of the first and second slot. */
    public synchronized String[] getImeis() {
        // Read once, on the first call. A "" result, for example while permission was denied,
        // stays cached.
        if (imeis == null) {
            imeis = new String[] {"", ""};
            for (int slot = 0; slot < 2; slot++) {
                try {
                    // From API 23 each slot is read with getDeviceId(slot). Older versions read
                    // only slot 0, so a device on API 21 gives {imei, ""}.
                    imeis[slot] = orEmpty(Build.VERSION.SDK_INT >= 23 ? phone().getDeviceId(slot)
                            : slot == 0 ? phone().getDeviceId() : "");
                } catch (Exception e) {
                    imeis[slot] = "";
                }
            }
        }
        // Returns a copy, so callers can't change the cache.
        return imeis.clone();
    }

    public String getHardwareId() {
        try {
            return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            return "";
        }
    }

    public String getDeviceSerial() {
        return orEmpty(Build.SERIAL);
    }

    public String getSimSerial() {
        try {
            return orEmpty(phone().getSimSerialNumber());
        } catch (Exception e) {
            return "";
        }
    }

    public String getNetworkCode() {
        try {
            return orEmpty(phone().getNetworkOperator());
        } catch (Exception e) {
            return "";
        }
    }

    public String getMacAddress() {
        try {
            // A failure anywhere in the chain, such as a missing service or connection info, gives
            // "".
            return orEmpty(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    public String getBluetoothMac() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A device without a Bluetooth adapter gives "".
            return adapter == null ? "" : orEmpty(adapter.getAddress());
        } catch (Exception e) {
            return "";
        }
    }
}
