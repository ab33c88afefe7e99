/*
 * Reacts to screen-on and unlock broadcasts by re-sending START_TRACKING_SERVICE, which
 * EmergencyCommandReceiver turns into a GPSTrackerService start.
 */
package com.eltarel.cneas_daet.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When the screen comes on or the user unlocks it while an alert is active, resumes the tracking,
 * as MainService does at its start.
 */
public class ScreenEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // alert_status 1 marks an alert in progress. The default 0 covers a device that never
        // alerted, so nothing starts for it.
        if ((Intent.ACTION_SCREEN_ON.equals(intent.getAction()) || Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
                && context.getSharedPreferences("cneaspref", Context.MODE_PRIVATE).getInt("alert_status", 0) == 1) {
            context.sendBroadcast(new Intent("START_TRACKING_SERVICE"));
        }
    }
}
