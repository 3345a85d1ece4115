/*
 * Collects radio, SIM, sensor and time-zone facts. Each getter asks the platform anew and turns a
 * thrown exception into "" or 0. The context is taken from ReaperConfig when the object is built,
 * so ReaperConfig must be initialized before any DeviceInfo is created.
 */
package com.lenovo.lps.reaper.sdk.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.telephony.TelephonyManager;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;

import java.util.List;
import java.util.TimeZone;

/** Radio, SIM and sensor facts of the device for the initial event; refused ones read as ""/0. */
public final class DeviceInfo {
    private final Context context = ReaperConfig.getInstance().getContext();

    private TelephonyManager phone() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getMobileCountry() {
        try {
            // String.valueOf turns a null country into "null", not "".
            return String.valueOf(phone().getNetworkCountryIso());
        } catch (Exception e) {
            return "";
        }
    }

    public int getCellCount() {
        try {
            List cells = phone().getAllCellInfo();
            // A null cell list counts as 0.
            return cells == null ? 0 : cells.size();
        } catch (Exception e) {
            return 0;
        }
    }

    /** "1" while roaming. */
    public String getMobileAreaFlag() {
        try {
            // Otherwise "0"; "" only when the call throws.
            return phone().isNetworkRoaming() ? "1" : "0";
        } catch (Exception e) {
            return "";
        }
    }

    /** The SIM's operator code. */
    public String getMobileInfoFlag() {
        try {
            // As with the country, a null operator becomes "null".
            return String.valueOf(phone().getSimOperator());
        } catch (Exception e) {
            return "";
        }
    }

    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public int getRadioType() {
        try {
            return phone().getPhoneType();
        } catch (Exception e) {
            return 0;
        }
    }

    /** How many sensors the device has. */
    public int getSensorState() {
        try {
            // Counts the sensors of every type.
            return ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL).size();
        } catch (Exception e) {
            return 0;
        }
    }

    public int getSimSensorState() {
        try {
            return phone().getSimState();
        } catch (Exception e) {
            return 0;
        }
    }
}
