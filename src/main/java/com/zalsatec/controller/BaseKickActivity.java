/*
 * Closes activities when a kick-offline broadcast arrives and tracks how long activities derived
 * from this class stay in the foreground. Each instance registers a KickReceiver in onCreate and
 * unregisters it in onDestroy. The static activeCount, shared by all subclasses, rises in onStart
 * and falls in onStop; when it reaches zero, a visible period ends and its length is reported.
 */
package com.zalsatec.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalsatec.util.StatReporter;

public class BaseKickActivity extends FragmentActivity {
    public boolean isKickFinish = true;//是否被踢
    private KickReceiver kickReceiver;

    private static int activeCount = 0;//活动个数，为0即处于background
    private static long startTime = System.currentTimeMillis();
    private long stopTime = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        kickReceiver = new KickReceiver();
        IntentFilter filter = new IntentFilter("box_intent_kick_offline");
        // Only this app sends the kick, so other apps may not reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(kickReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(kickReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(kickReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Android starts the next activity before stopping the previous one, so switching between
        // screens keeps the count above zero and the timer is not reset.
        if(activeCount == 0) {
            startTime = System.currentTimeMillis();
        }
        activeCount++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(activeCount > 0) {
            activeCount--;
        }
        if(activeCount == 0) {
            stopTime = System.currentTimeMillis();
            // Elapsed time is reported in whole seconds, truncated: a start at 10,000 ms and a
            // final stop at 75,500 ms reports 65.
            StatReporter.reportElapse((stopTime-startTime)/1000);
        }
    }

    class KickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("box_intent_kick_offline") && isKickFinish) {
                BaseKickActivity.this.finish();
            }
        }
    }
}
