/*
 * Routes two restart actions to a fresh startService call for the matching service; other actions
 * are dropped.
 */
package com.eltarel.cneas_daet.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltarel.cneas_daet.services.MainService;
import com.eltarel.cneas_daet.services.NotificationService;

/**
 * Starts a destroyed service again: "restartService" is MainService's, "restartServiceN"
 * NotificationService's.
 */
public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("restartService".equals(intent.getAction())) {
            // startService is harmless if the service already runs: the service only receives
            // another start command.
            context.startService(new Intent(context, MainService.class));
        } else if ("restartServiceN".equals(intent.getAction())) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }
}
