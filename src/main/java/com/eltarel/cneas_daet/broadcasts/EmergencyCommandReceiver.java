/*
 * Maps two broadcast actions onto starting and stopping GPSTrackerService; any other action is
 * ignored.
 */
package com.eltarel.cneas_daet.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eltarel.cneas_daet.services.GPSTrackerService;

/**
 * Starts and stops the emergency tracking on the app's own broadcasts. "UPDATE_EMERGENCY_BUTTONS"
 * has no buttons to update in this program.
 */
public class EmergencyCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent tracker = new Intent(context, GPSTrackerService.class);
        if ("START_TRACKING_SERVICE".equals(intent.getAction())) {
            // If the tracker is already running, Android delivers another start command to it
            // rather than creating a second instance.
            context.startService(tracker);
        } else if ("STOP_TRACKING_SERVICE".equals(intent.getAction())) {
            // Stopping a tracker that is not running does nothing.
            context.stopService(tracker);
        }
    }
}
