/*
 * Tracks the device's location during an emergency alert and reports each fix to a server.
 * onStartCommand sets up the shared socket, the preferences and an SMS-result receiver. onCreate
 * registers two LocationProviderListener instances, and each fix goes through sendLocation into an
 * AlertSenderTask. That task builds either a socket event or an SMS body. Whether a fix opens an
 * alert or updates one depends on alert_status: the socket send, smsSentReceiver and the end_alert
 * event change it, and onDestroy clears it. sendLocation reads prefs and app, which only
 * onStartCommand assigns.
 */
package com.eltarel.cneas_daet.services;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.eltarel.cneas_daet.SenyasApplication;
import com.eltarel.cneas_daet.database.DatabaseHelper;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * Started-only service that sends location fixes for an emergency alert. The first fix raises the
 * alert and later fixes are location updates. Each goes out through socket when socket.connected() is
 * true, otherwise by SMS. Alert state is the "alert_status" int in the "cneaspref" preferences,
 * which MainService also reads; 1 means active.
 */
public class GPSTrackerService extends Service {

    /**
     * Digits-only form of ANDROID_ID, assigned in onStartCommand. It is static so that the static
     * getDeviceId can use it as its fallback.
     */
    private static String sanitizedAndroidId;
    private Socket socket;
    /**
     * Last SMS body built by AlertSenderTask, passed straight to sendSms.
     */
    private String payload;
    private LocationManager locationManager;
    /**
     * Overwritten by each getLastKnownLocation call in onCreate, with the gps result written last;
     * separate from each listener's own lastLocation.
     */
    private Location lastLocation;
    private SenyasApplication app;
    /**
     * Rebuilt on every background send, so it is written from the AsyncTask worker thread.
     */
    private JSONObject json;
    private SharedPreferences prefs;
    /**
     * "s" when the last task took the opening-alert path and "r" for an update; smsSentReceiver
     * changes alert state only when it is "s".
     */
    private String alertMode;
    /**
     * Counts IMAGE-alert updates for this service instance. Sends happen only while it is 0, 1 or
     * 2, so at most three updates go out.
     */
    private int imageRetryCount = 0;

    /**
     * Action shared by the PendingIntent in sendSms and the filter smsSentReceiver is registered
     * with, so the two must match.
     */
    private String smsSentAction = "SMS_SENT";

    /**
     * Index 0 is the gps listener and index 1 the network listener; onCreate refers to them by
     * these indexes.
     */
    LocationProviderListener[] locationListeners = new LocationProviderListener[]{
            new LocationProviderListener("gps"),
            new LocationProviderListener("network")
    };


    /**
     * On M and later this reads the device ID of slot 0, otherwise the single device ID. A
     * SecurityException leaves the value empty, and an empty or null ID falls back to
     * sanitizedAndroidId, so onStartCommand must have run first.
     */
    public static String getDeviceId(TelephonyManager telephonyManager) {
        String deviceId = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                deviceId = telephonyManager.getDeviceId(0);

            } else {
                deviceId = telephonyManager.getDeviceId();

            }
        } catch (SecurityException e) {

        }

        // Fall back to the sanitized Android ID when no device ID is available
        if (deviceId == null || deviceId.equals("")) {
            deviceId = sanitizedAndroidId.replaceAll("([A-Z])", "");
        }
        return deviceId;
    }

    /**
     * The connect and connect_error listeners hold no logic; keeping them as fixed objects lets
     * onDestroy detach exactly what connectSocket attached.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
        }
    };

    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
        }
    };

    /**
     * After a reconnect, announces this device again with a "rejoin" event, using the same ID that
     * the alert payloads carry.
     */
    private Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            socket.emit("rejoin", getDeviceId(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))));
        }
    };

    /**
     * Server-side end of the alert: clears the status so a later fix would count as a new alert,
     * then broadcasts STOP_TRACKING_SERVICE, one of the actions MainService's
     * EmergencyCommandReceiver is registered for.
     */
    private Emitter.Listener endAlertListener = new Emitter.Listener() {
        @Override
        public void call(Object... objects) {
            setAlertStatus(0);

            sendBroadcast(new Intent("STOP_TRACKING_SERVICE"));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Used only by the gps listener's request on M and later: fine, high-accuracy fixes, with
        // high power use allowed.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setBearingRequired(false);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);


        // Before KitKat, broadcasts a GPS-enable intent ahead of requesting updates; later
        // versions skip it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
            intent.putExtra("enabled", true);
            sendBroadcast(intent);
        }


        this.initLocationManager();
        try {

            // On M and later the criteria choose the gps listener's provider below; this one asks
            // for "network", so a fix reaches one listener only. A null looper delivers callbacks
            // on the calling thread's looper, which is the main thread in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                locationManager.requestLocationUpdates(
                        "network",
                        1000,
                        25,
                        locationListeners[1],
                        null
                );
            } else {
                // Same thresholds as the M branch: at most one update per 1000 ms, and only after
                // 25 m of movement.
                locationManager.requestLocationUpdates("network", 1000, 25,
                        locationListeners[1]);
            }


            // Takes the network provider's last fix. A SecurityException or
            // IllegalArgumentException skips the rest of this block, and the gps request below
            // still runs because it has its own try.
            if (locationManager != null) {
                lastLocation = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The system picks the best provider that meets the criteria for listener 0,
                // whatever its "gps" name says.
                locationManager.requestLocationUpdates(
                        1000,
                        25,
                        criteria, locationListeners[0],
                        null
                );
            } else {

                locationManager.requestLocationUpdates(
                        "gps",
                        1000,
                        25,
                        locationListeners[0]);
            }
            if (locationManager != null) {
                // Replaces the network result whenever this call succeeds, even with null.
                lastLocation = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException ex) {
        } catch (IllegalArgumentException ex) {
        }


        // Tells the buttons receiver that an alert is on and of which type; the type is null when
        // the alert table has no recognized row.
        sendBroadcast(new Intent("UPDATE_EMERGENCY_BUTTONS").putExtra("alert", true).putExtra("type", getAlertType()));
    }

    @Override
    public void onDestroy() {
        // The "alert off" broadcast and the status reset come before listener removal. Without a
        // location permission the loop stops, and the socket listeners and receiver still go.
        super.onDestroy();
        sendBroadcast(new Intent("UPDATE_EMERGENCY_BUTTONS").putExtra("alert", false));
        setAlertStatus(0);
        if (locationManager != null) {
            for (LocationProviderListener listener : locationListeners) {
                try {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        break;
                    }
                    locationManager.removeUpdates(listener);
                } catch (Exception ignored) {

                }
            }
        }

        // Mirrors the four socket.on registrations in connectSocket with the same listener objects.
        // The socket comes from app.getSocket(), so a listener left attached outlives this
        // service.
        socket.off("connect", connectListener);
        socket.off("connect_error", connectErrorListener);
        socket.off("reconnect", reconnectListener);
        socket.off("end_alert", endAlertListener);

        // Pairs with the registration in onStartCommand.
        unregisterReceiver(smsSentReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);


        // Strips lowercase and then uppercase letters from ANDROID_ID, leaving only the digits;
        // for example "3f9a01" becomes "3901". It is recomputed on every start command.
        sanitizedAndroidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID).replaceAll("([a-z])", "");
        sanitizedAndroidId = sanitizedAndroidId.replaceAll("([A-Z])", "");

        app = ((SenyasApplication) getApplication());
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The socket belongs to the application object and outlives this service.
        socket = app.getSocket();

        // The same file MainService reads alert_status from.
        prefs = getApplication().getSharedPreferences("cneaspref", MODE_PRIVATE);


        // A 400 ms vibration on each start command marks the start of the alert.
        if (vibrator != null) vibrator.vibrate(400);
        // Registered before any send, so the result of each SMS sent through smsSentAction reaches
        // smsSentReceiver.
        ContextCompat.registerReceiver(this, smsSentReceiver, new IntentFilter(smsSentAction),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        this.connectSocket();
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    /**
     * Exceptions are swallowed so the service keeps running; sends then take the SMS branch while
     * socket.connected() is false.
     */
    private void connectSocket() {
        try {
            socket.on("connect", connectListener);
            socket.on("connect_error", connectErrorListener);
            socket.on("reconnect", reconnectListener);
            socket.on("end_alert", endAlertListener);
            // Connects only when the shared socket is not already connected.
            if (!socket.connected()) {
                socket.connect();
            }
        } catch (Exception e) {

        }

    }

    private void initLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Both branches pass the device ID, the coordinates as strings (14.1 becomes "14.1"), the
     * alert type and the current time. Only when no alert is active is a sixth argument added: the
     * incident from "pnpi", which only the opening send uses.
     */
    private void sendLocation(Double lat, final Double lng) {
        if (isAlertActive()) {
            new AlertSenderTask().execute(
                    getDeviceId(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))),
                    Double.toString(lat),
                    Double.toString(lng),
                    getAlertType(),
                    app.getCurrentTime()
            );

        } else {
            new AlertSenderTask().execute(
                    getDeviceId(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))),
                    Double.toString(lat),
                    Double.toString(lng),
                    getAlertType(),
                    app.getCurrentTime(),
                    getIncidentFromPnpi()
            );

        }
    }


    private boolean isAlertActive() {
        // A missing key reads as 0, meaning inactive.
        int status = prefs.getInt("alert_status", 0);
        return status == 1;
    }

    /**
     * apply writes to disk asynchronously, but isAlertActive sees the new value at once through
     * the same preferences object.
     */
    private void setAlertStatus(int status) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("alert_status", status);
            editor.apply();
        } catch (Exception ignored) {
        }
    }
    /**
     * With a ready SIM, sends one text whose sentPI lets smsSentReceiver see the result. An
     * exception or a SIM that is not ready shows a toast instead. The toast is posted to the main
     * looper because this runs on the AsyncTask thread.
     */
    private void sendSms(String addr, String msg) {
        if (this.isSimReady()) try {
            final PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                    new Intent(smsSentAction), 0);
            SmsManager.getDefault().sendTextMessage(addr, null, msg, sentPI, null);
        } catch (final Exception ex) {
            new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), ex.getMessage() + "!\nFailed to send SMS",
                            Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            });
        } else
            new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "GPSTRACKER Cannot send SMS",
                            Toast.LENGTH_LONG).show();
                }
            });
    }


    /**
     * Scans every row of the alert table and returns the label of the first row whose value
     * matches one of seven codes, skipping rows that match none. It returns null when the table is
     * empty, when no row matches or when an SQLiteException is thrown.
     */
    public String getAlertType() {
        try {
            Cursor c = DatabaseHelper.getInstance(this).query("SELECT alert_type FROM alert");

            // The cursor is closed on each return path.
            if (c.getCount() == 0) {
                c.close();
                return null;
            } else {
                while (c.moveToNext()) {

                    switch (c.getString(0)) {
                        case "44447475":
                            c.close();
                            return "HIGHRISK";
                        case "4363725":
                            c.close();
                            return "GENERAL";
                        case "46243":
                            c.close();
                            return "IMAGE";
                        case "84346":
                            c.close();
                            return "VIDEO";
                        case "765423":
                            c.close();
                            return "POLICE";
                        case "6334225":
                            c.close();
                            return "MEDICAL";
                        case "3473":
                            c.close();
                            return "FIRE";
                    }
                }
                c.close();
            }
        } catch (SQLiteException ex) {
        }

        return null;
    }

    /**
     * Reverse of getAlertType's mapping. An unknown label gives null; a null label makes the
     * switch throw, which is caught, so the result is also null.
     */
    public String alertTypeToCode(String type) {
        String code = null;
        try {
            switch (type) {
                case "HIGHRISK":
                    code = "44447475";
                    break;
                case "IMAGE":
                    code = "46243";
                    break;
                case "VIDEO":
                    code = "84346";
                    break;
                case "POLICE":
                    code = "765423";
                    break;
                case "MEDICAL":
                    code = "6334225";
                    break;
                case "FIRE":
                    code = "3473";
                    break;
                case "GENERAL":
                    code = "4363725";
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return code;
    }

    /**
     * Maps the labels returned by getIncidentFromPnpi to SMS codes. For five labels the code
     * equals the stored "pnpi" value, e.g. "7" becomes ROBBERY and then "7". MEDICAL, FIRE and
     * IMAGE get the same codes that alertTypeToCode uses.
     */
    public String incidentToCode(String type) {
        String code = null;
        try {
            switch (type) {
                case "MEDICAL":
                    code = "6334225";
                    break;
                case "FIRE":
                    code = "3473";
                    break;
                case "SHOOTING INCIDENT":
                    code = "74";
                    break;
                case "IMAGE":
                    code = "46243";
                    break;
                case "VEHICULAR INCIDENT":
                    code = "8";
                    break;
                case "ROBBERY":
                    code = "7";
                    break;
                case "ILLEGAL DRUGS RELATED":
                    code = "3";
                    break;
                case "OTHER POLICE CONCERN":
                    code = "0";
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return code;
    }

    /**
     * Any SIM state other than ready blocks SMS.
     */
    public boolean isSimReady() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) return false;
            else return true;
        } else return false;

    }

    /**
     * Maps the "pnpi" preference to an incident label; an unset key or an unlisted value matches
     * no case and returns null.
     */
    public String getIncidentFromPnpi() {
        String incident = "";
        try {
            if (prefs.getString("pnpi", "").equals("8")) {
                incident = "VEHICULAR INCIDENT";
                return incident;
            } else if (prefs.getString("pnpi", "").equals("7")) {
                incident = "ROBBERY";
                return incident;
            } else if (prefs.getString("pnpi", "").equals("74")) {
                incident = "SHOOTING INCIDENT";
                return incident;
            } else if (prefs.getString("pnpi", "").equals("3")) {
                incident = "ILLEGAL DRUGS RELATED";
                return incident;
            } else if (prefs.getString("pnpi", "").equals("0")) {
                incident = "OTHER POLICE CONCERN";
                return incident;
            } else if (prefs.getString("pnpi", "").equals("med")) {
                incident = "MEDICAL";
                return incident;
            } else if (prefs.getString("pnpi", "").equals("fir")) {
                incident = "FIRE";
                return incident;
            } else if (prefs.getString("pnpi", "").equals("img")) {
                incident = "IMAGE";
                return incident;
            }
        } catch (SQLiteException e) {

        }
        return null;
    }

    /**
     * Sends off the main thread. Arguments by index: 0 device ID, 1 latitude, 2 longitude, 3 alert
     * type, 4 time, 5 incident (opening send only). Any exception, including a JSON error, ends
     * the task silently.
     */
    private class AlertSenderTask extends AsyncTask<String, Void, Void> {


        @Override
        protected Void doInBackground(String... parm1) {
            try {
                json = new JSONObject();

                // Opening branch: the socket path marks the alert active right after the emit,
                // while the SMS path leaves that to smsSentReceiver's success result.
                if (!isAlertActive()) {
                    alertMode = "s";
                    if (socket.connected()) {
                        json.put("imei",       parm1[0]);
                        json.put("lat",        parm1[1]);
                        json.put("lng",        parm1[2]);
                        json.put("alert_type", parm1[3]);
                        json.put("time",       parm1[4]);
                        json.put("pnpi",       parm1[5]);
                        socket.emit("send_alert", json);
                        setAlertStatus(1);
                    } else {
                        // Fixed prefix, then the device ID, coordinates, alert code and incident
                        // code joined by commas; a null code is written as "null". For example ID
                        // "3901" at 14.1, 122.9 with FIRE for both gives
                        // "26327:25378:3901,14.1,122.9,3473,3473".
                        payload = "26327:25378:" + parm1[0] + "," + parm1[1] + "," + parm1[2] + "," + alertTypeToCode(parm1[3]) + "," + incidentToCode(parm1[5]);
                        sendSms("+630000000000", payload);
                    }
                } else {
                    alertMode = "r";
                    String type = parm1[3];
                    // IMAGE alerts send only their first three updates, by socket or by SMS to the
                    // "SMSR" preference number, and drop later fixes. The counter rises on either
                    // path.
                    if ("IMAGE".equals(type)) {
                        if (imageRetryCount <= 2) {
                            if (socket.connected()) {
                                json = new JSONObject();
                                json.put("imei", parm1[0]);
                                json.put("lat", parm1[1]);
                                json.put("lng", parm1[2]);
                                json.put("time", parm1[4]);
                                socket.emit("location_update", json);

                            } else {
                                // Update messages carry no alert or incident code.
                                payload = "26327:73776673:" + parm1[0] + "," + parm1[1] + "," + parm1[2];
                                sendSms(prefs.getString("SMSR", ""), payload);
                            }
                            imageRetryCount++;
                        }
                    } else {
                        // Every other alert type sends an update for every fix.
                        if (socket.connected()) {
                            json = new JSONObject();
                            json.put("imei", parm1[0]);
                            json.put("lat", parm1[1]);
                            json.put("lng", parm1[2]);
                            json.put("time", parm1[4]);
                            socket.emit("location_update", json);
                        } else {
                            payload = "26327:73776673:" + parm1[0] + "," + parm1[1] + "," + parm1[2];
                            sendSms("+630000000000", payload);
                        }
                    }

                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Each fix goes straight to sendLocation, so every callback from either listener starts a new
     * task. lastLocation starts as an empty Location tagged with the provider name and then holds
     * a copy of the latest fix.
     */
    private class LocationProviderListener implements LocationListener {
        Location lastLocation;

        public LocationProviderListener(String provider) {
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(final Location location) {
            sendLocation(location.getLatitude(), location.getLongitude());

            lastLocation.set(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /**
     * Receives the result of sendSms's PendingIntent. In opening mode ("s"), success activates the
     * alert, while failure stops this service and clears the status. In update mode only the toast
     * text depends on the result.
     */
    private BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String message;

            if ((getResultCode() == Activity.RESULT_OK)) {
                message = "Alert sent.";
                if (alertMode.equals("s")) {
                    setAlertStatus(1);
                }
            } else {
                message = "Alert not Sent. Alert Terminated.";
                if (alertMode.equals("s")) {
                    // stopService leads to onDestroy, which also resets the status and unregisters
                    // this receiver.
                    getApplicationContext().stopService(new Intent(getApplicationContext(), GPSTrackerService.class));

                    final SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("alert_status", 0);
                    edit.apply();
                }
            }
            (new Handler(GPSTrackerService.this.getApplicationContext().getMainLooper()))
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    };
}
