// Stand-in for the XG push SDK's XGPushManager: registration makes a device token on this machine and reports it through the callback and the app's push receiver.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
    private static final String PREFS = "xg_push";

    /** Binds the account to this device's token (made once and kept) and answers on the main thread. */
    public static void registerPush(Context context, final String account, final XGIOperateCallback callback) {
        final Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString("token", null);
        final String token = stored != null ? stored
                : (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").substring(0, 40);
        prefs.edit().putString("token", token).putString("account", account).apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(token, 0);
                }
                feedback(app, XGPushBaseReceiver.TYPE_REGISTER, token, account);
            }
        });
    }

    /** Drops the account binding; the device keeps its token, as with the real service. */
    public static void unregisterPush(Context context) {
        Context app = context.getApplicationContext();
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("account").apply();
        feedback(app, XGPushBaseReceiver.TYPE_UNREGISTER, null, null);
    }

    private static void feedback(Context app, int type, String text, String account) {
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, type).putExtra(XGPushBaseReceiver.EXTRA_CODE, 0)
                .putExtra(XGPushBaseReceiver.EXTRA_TEXT, text).putExtra(XGPushBaseReceiver.EXTRA_ACCOUNT, account));
    }
}
