/*
 * Reads an externally assigned device id from system settings and from a file on external storage,
 * and hands both to ReaperConfig to choose from. Nothing is read unless all permissions are held.
 */
package com.lenovo.lps.reaper.sdk.task;

import android.content.ContentResolver;
import android.provider.Settings;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.util.DeviceIdPath;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.reaper.sdk.util.SdkUtils;

import java.io.UnsupportedEncodingException;

public final class ReadAssignedDeviceIdTask implements Runnable {
    @Override
    public void run() {
        if (ReaperConfig.getInstance().hasAllPermissions()) {
            saveAssignedDeviceId();
        }
    }

    private boolean saveAssignedDeviceId() {
        boolean result = true;
        final String systemId = readSystemSettingId();
        final String sdCardId = readSdCardId();
        // The id is marked as read in both branches, including when neither source had a value.
        // resolveAssignedDeviceId is called only when at least one value is non-null, and it may
        // receive one null.
        if (systemId == null && sdCardId == null) {
            ReaperConfig.getInstance().markAssignedDeviceIdRead();
            result = false;
        } else {
            ReaperConfig.getInstance().resolveAssignedDeviceId(systemId, sdCardId);
            ReaperConfig.getInstance().markAssignedDeviceIdRead();
        }
        return result;
    }

    private String readSystemSettingId() {
        final ContentResolver cr = ReaperConfig.getInstance().getContext().getContentResolver();
        final String deviceId = Settings.System.getString(cr, "ReaperAssignedDeviceId");
        final String msg = "read device id from system settings: " + deviceId;
        GatedLog.infoIfEnabled("ReadAssignedDeviceIdTask", msg);
        return deviceId;
    }

    private String readSdCardId() {
        // Without storage permission this source counts as absent, so only the settings value can
        // be used.
        if (!ReaperConfig.getInstance().hasStoragePermission()) {
            final String msg = "have no external storage permission.";
            GatedLog.infoIfEnabled("ReadAssignedDeviceIdTask", msg);
            return null;
        }
        final byte[] helper = SdkUtils.readSdCardFile(DeviceIdPath.getDidPath());
        String deviceId = null;
        // A missing or unreadable file returns null before any decoding.
        if (helper == null) {
            return deviceId;
        }
        try {
            // UTF-8 is a charset every Java platform must support, so the catch below is not
            // expected to run.
            deviceId = new String(helper, "UTF-8");
            final String msg = "read device id from sd card: " + deviceId;
            GatedLog.infoIfEnabled("ReadAssignedDeviceIdTask", msg);
        } catch (final UnsupportedEncodingException e) {
            return null;
        }
        return deviceId;
    }
}
