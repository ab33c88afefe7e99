/*
 * Keeps a Socket.IO connection listening for pushed notifications while the app is not in front.
 * onStartCommand adds five listeners once per service instance to the socket held by the
 * application, connects it, and emits auto_login with the stored ssid and imei. Each
 * receive_notification batch is copied into the "cneaspref" preferences under indexed keys, and an
 * alert is posted when the first entry's id differs from the stored id0. The service comes back
 * through START_STICKY, the "restartServiceN" broadcast sent from onDestroy, and a fresh start
 * from onTaskRemoved.
 */
package com.eltarel.cneas_daet.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.eltarel.cneas_agila.R;
import com.eltarel.cneas_daet.SenyasApplication;
import com.eltarel.cneas_daet.activities.NotificationActivity;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    private SenyasApplication application;
    private Socket socket;
    private NotificationManager notificationManager;
    /**
     * Hold the last received batch and the entry being copied; both are overwritten on every
     * event.
     */
    JSONArray notifications;
    JSONObject currentNotification;
    private String TAG = "NotificationService";

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // Asks the receiver to start the service again
        Intent broadcastIntent = new Intent("restartServiceN");
        sendBroadcast(broadcastIntent);
        // The socket is the application's and outlives this service, so its listeners go with it.
        socket.off("connect", connectListener);
        socket.off("disconnect", disconnectListener);
        socket.off("reconnect", reconnectListener);
        socket.off("connect_error", connectErrorListener);
        socket.off("receive_notification", receiveNotificationListener);
        super.onDestroy();
    }

    private Emitter.Listener receiveNotificationListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            SharedPreferences.Editor editor = getSharedPreferences("cneaspref", Context.MODE_PRIVATE).edit();
            SharedPreferences sp = getSharedPreferences("cneaspref", Context.MODE_PRIVATE);

            // The first event argument must be a JSONArray; an empty array stores nofn as 0, runs
            // no loop and posts nothing.
            notifications = (JSONArray) args[0];
            int nofns = notifications.length();
            editor.putInt("nofn", nofns);
            editor.apply();

            // Entry i goes to keys suffixed with i, so a batch of three fills id0 to id2 and date0
            // to date2; keys from a longer earlier batch, such as id4 after five entries, stay
            // stored while nofn drops to 3.
            for(int i = 0; i < nofns; i++) {
                try {
                    currentNotification = notifications.getJSONObject(i);
                    // Only a new first entry raises an alert
                    if (i == 0) {
                            // id0 still holds the previous batch's first id here, because the
                            // indexed keys for i == 0 are only written further down in this same
                            // pass.
                            if (!sp.getString("id0", "").equals(currentNotification.getString("id")))
                            {
                                Intent intent = new Intent(getApplicationContext(), NotificationActivity.class);
                                // Request code 0 and no update flag, so the same pending intent is
                                // reused for every alert and opens NotificationActivity without
                                // extras.
                                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // From Android O a notification needs a channel, so the
                                        // channel is created before each post; creating one that
                                        // already exists keeps the user's settings for it.
                                        NotificationChannel channel = new NotificationChannel("com.eltarel.cneas_daet", "Notification Service", NotificationManager.IMPORTANCE_HIGH);
                                        channel.setLightColor(Color.BLUE);
                                        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

                                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(NotificationService.this, "com.eltarel.cneas_daet");
                                        notificationBuilder.setOngoing(true);
                                        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                                        notificationBuilder.setContentTitle(getString(R.string.app_name));
                                        notificationBuilder.setContentText(currentNotification.getString("title"));
                                        notificationBuilder.setPriority(4);
                                        notificationBuilder.setCategory("msg");
                                        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                                        notificationBuilder.setVibrate(new long[]{1000, 1000});
                                        notificationBuilder.setContentIntent(pendingIntent);
                                        notificationBuilder.setAutoCancel(true);
                                        Notification notification = notificationBuilder.build();

                                        // Both branches post under the same fixed id, so a new
                                        // alert replaces the one already shown instead of adding
                                        // another.
                                        notificationManager.notify(26327, notification);
                                    } else {
                                        NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplication())
                                                .setOngoing(false)
                                                .setSmallIcon(R.mipmap.ic_launcher)
                                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                                .setVibrate(new long[]{1000, 1000})
                                                .setContentTitle(getString(R.string.app_name))
                                                .setContentText(currentNotification.getString("title"))
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true);
                                        Notification notification = nb.build();
                                        notificationManager.notify(26327, notification);
                                    }
                                    // The first entry is also kept under unindexed keys; a missing
                                    // field throws here after the alert is already posted,
                                    // skipping these writes, and the same field makes the indexed
                                    // copy below throw too.
                                    editor.putString("title", currentNotification.getString("title"));
                                    editor.putString("content", currentNotification.getString("content"));
                                    editor.putString("image", currentNotification.getString("image"));
                                    editor.apply();
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }
                            }
                    }
                    // One editor serves the whole loop, so puts made before a field that throws
                    // are still written by any later apply in this call.
                    editor.putString("id"+i, currentNotification.getString("id"));
                    editor.putString("title"+i, currentNotification.getString("title"));
                    editor.putString("content"+i, currentNotification.getString("content"));
                    editor.putString("image"+i, currentNotification.getString("image"));
                    editor.putString("date"+i, currentNotification.getString("date"));
                    editor.apply();
                } catch (JSONException je) {
                    je.printStackTrace();
                }

            }
        }
    };

    private Emitter.Listener connectListener = new Emitter.Listener() {
        // Runs on every connection, including reconnections, so the server gets auto_login again
        // whenever the link comes back; nothing is sent while no ssid is stored.
        @Override
        public void call(Object... args) {
            SharedPreferences sp = getSharedPreferences("cneaspref", Context.MODE_PRIVATE);
            String ssid = sp.getString("ssid",null);
            if (ssid != null) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("imei", sp.getString("imei", ""));
                    data.put("id", ssid);
                    socket.emit("auto_login", data);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
    };

    /**
     * This listener and the two below take no action; they exist so onDestroy has matching
     * instances to remove.
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    private Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The socket belongs to the application object, so it is the same instance across service
        // restarts.
        application = (SenyasApplication) getApplication();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Listeners are added on this instance's first start command only, so a repeated start
        // does not handle each event again.
        if (socket == null) {
            socket = application.getSocket();

            socket.on("connect", connectListener);
            socket.on("disconnect", disconnectListener);
            socket.on("reconnect", reconnectListener);
            socket.on("connect_error", connectErrorListener);
            socket.on("receive_notification", receiveNotificationListener);
        }

        // Connecting only when not connected avoids restarting a live connection on repeated start
        // commands.
        if (!socket.connected()) {
            socket.connect();
        }

        // This covers a start while the socket is already connected, when no connect event
        // follows; on a fresh connection the connect listener sends the same login as well.
        SharedPreferences sp = getSharedPreferences("cneaspref", Context.MODE_PRIVATE);
        String ssid = sp.getString("ssid",null);
        if (ssid != null) {
            try {
                JSONObject data = new JSONObject();
                data.put("imei", sp.getString("imei", ""));
                data.put("id", ssid);
                socket.emit("auto_login", data);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // After the system kills the service it recreates it and calls this again with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app from the recent tasks would stop the service, so a new start is
        // requested for it first.
        Intent restartServiceIntent = new Intent(getApplicationContext(),NotificationService.class);
        restartServiceIntent.setPackage(getPackageName());
        startService(restartServiceIntent);
        super.onTaskRemoved(rootIntent);
    }
}
