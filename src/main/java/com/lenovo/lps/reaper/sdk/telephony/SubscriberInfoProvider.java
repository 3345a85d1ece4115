/*
 * Keeps a single instance holding the context from the first getInstance call; later calls get
 * that instance whatever context they pass. Every lookup catches exceptions, such as a refused
 * phone-state permission, and returns null.
 */
package com.lenovo.lps.reaper.sdk.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/** Subscriber id (IMSI) and SIM serial per SIM slot; null where the slot is empty or access is refused. */
public final class SubscriberInfoProvider {
    private static SubscriberInfoProvider instance;
    private final Context context;

    private SubscriberInfoProvider(Context context) {
        this.context = context;
    }

    public static synchronized SubscriberInfoProvider getInstance(Context context) {
        if (instance == null) {
            instance = new SubscriberInfoProvider(context);
        }
        return instance;
    }

    private SubscriptionInfo slot(int slot) {
        return SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slot);
    }

    private TelephonyManager phone() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getSubscriberId(int slot) {
        try {
            if (slot == 0) {
                // Slot 0 reads the default subscription's id without looking the slot up.
                return phone().getSubscriberId();
            }
            SubscriptionInfo info = slot(slot);
            // Other slots need createForSubscriptionId, which exists from API level 24, so older
            // systems and empty slots give null.
            return info == null || Build.VERSION.SDK_INT < 24 ? null
                    : phone().createForSubscriptionId(info.getSubscriptionId()).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    public String getSimSerialNumber(int slot) {
        try {
            SubscriptionInfo info = slot(slot);
            // The slot's ICCID is preferred. Without subscription info, only slot 0 falls back to
            // the default TelephonyManager serial.
            return info != null ? info.getIccId() : slot == 0 ? phone().getSimSerialNumber() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
