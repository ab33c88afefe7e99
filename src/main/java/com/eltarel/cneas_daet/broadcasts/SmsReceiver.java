/*
 * Scans every message in an incoming SMS broadcast and remembers the sender of the last one that
 * carries the 26327: prefix.
 */
package com.eltarel.cneas_daet.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * An SMS in the app's own "26327:" format comes from the alert service: its sender becomes
 * "SMSR", the number GPSTrackerService sends image alerts to.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            // Only the prefix is checked; the rest of the body is never read.
            if (message.getMessageBody().startsWith("26327:")) {
                SharedPreferences.Editor editor = context.getSharedPreferences("cneaspref", Context.MODE_PRIVATE).edit();
                editor.putString("SMSR", message.getOriginatingAddress());
                // apply writes to disk in the background, but readers in the same process see the
                // new SMSR at once.
                editor.apply();
            }
        }
    }
}
