/*
 * Long-lived background service that registers the app's runtime receivers for screen events,
 * incoming SMS, emergency commands and connectivity changes. On each start it reads the shared
 * "alert_status" preference and, if an alert is active, broadcasts START_TRACKING_SERVICE so
 * tracking resumes. It broadcasts "restartService" when destroyed and starts itself again when its
 * task is removed.
 */
package com.eltarel.cneas_daet.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.eltarel.cneas_daet.broadcasts.EmergencyCommandReceiver;
import com.eltarel.cneas_daet.broadcasts.NetworkChangeReceiver;
import com.eltarel.cneas_daet.broadcasts.ScreenEventReceiver;
import com.eltarel.cneas_daet.broadcasts.SmsReceiver;

public class MainService extends Service {
    private final String logTag = MainService.class
            .getSimpleName();
    /**
     * Null until onStartCommand registers them; onDestroy sets them back to null.
     */
    private BroadcastReceiver smsReceiver, emergencyReceiver, connectivityReceiver;
    private BroadcastReceiver screenReceiver;


    public MainService() {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Broadcasts "restartService" before tearing down. Each receiver is unregistered only if it
     * was registered and is then nulled, so the null checks keep a receiver from being
     * unregistered twice.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    public void onDestroy() {
        Intent broadcast = new Intent("restartService");
        sendBroadcast(broadcast);
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        if (emergencyReceiver != null) {
            unregisterReceiver(emergencyReceiver);
            emergencyReceiver = null;
        }

        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start command on this instance (a restart from onTaskRemoved) keeps the
        // receivers it already registered.
        if (screenReceiver == null) {
            IntentFilter filter = new IntentFilter();


            this.screenReceiver = new ScreenEventReceiver();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            this.registerReceiver(this.screenReceiver, filter);

            this.smsReceiver = new SmsReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            this.registerReceiver(smsReceiver, intentFilter);

            emergencyReceiver = new EmergencyCommandReceiver();
            IntentFilter btnIntentFilter = new IntentFilter();
            btnIntentFilter.addAction("UPDATE_EMERGENCY_BUTTONS");
            btnIntentFilter.addAction("START_TRACKING_SERVICE");
            btnIntentFilter.addAction("STOP_TRACKING_SERVICE");
            ContextCompat.registerReceiver(this, emergencyReceiver, btnIntentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);

            connectivityReceiver = new NetworkChangeReceiver();
            IntentFilter connFilter = new IntentFilter();
            connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, connFilter);
        }

        // Resumes tracking after a restart, e.g. when GPSTrackerService's socket send left the
        // status at 1.
        SharedPreferences prefs = getSharedPreferences("cneaspref", MODE_PRIVATE);
        int status = prefs.getInt("alert_status", 0);
        if (status == 1) {
            Intent startTrackingServiceIntent = new Intent("START_TRACKING_SERVICE");
            sendBroadcast(startTrackingServiceIntent);
        }
        return START_STICKY; //run until explicitly stopped.
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(),
                this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        startService(restartServiceIntent);
        super.onTaskRemoved(rootIntent);

    }

}
