/*
 * Drives GPSTrackerService through whole alerts using simulated GPS fixes. An alert either goes
 * over the shared socket, where the server records it and its track, or by SMS while the socket is
 * down, where the radio's sent report decides whether the alert counts as active. Each test picks
 * the alert with chooseAlert, starts the tracker and feeds it fixes. It then watches alert_status
 * in cneaspref, the outgoing SMS and the server's records. AsyncTask work runs inline and the main
 * looper is idled explicitly; socket and server replies are waited for with TestHost.await.
 */
package com.eltarel.cneas_daet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.SmsManager;

import com.eltarel.cneas_daet.TestHost;
import com.eltarel.cneas_daet.database.DatabaseHelper;

import io.socket.client.Socket;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerServiceTest {

    /**
     * Digits of the fresh Android ID; the tracker sends them as its imei.
     */
    private String imei;
    private SharedPreferences prefs;
    /**
     * The application's shared socket, which the tracker uses; it is closed after every test.
     */
    private Socket socket;

    @Before
    public void setUp() {
        imei = TestHost.newDevice();
        prefs = TestHost.app().getSharedPreferences("cneaspref", Context.MODE_PRIVATE);
        socket = TestHost.app().getSocket();
        // The user allowed location at launch; AlertSenderTask runs as each fix comes in.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // AsyncTasks run on the calling thread, so an alert send finishes inside the fix that
        // caused it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        socket.close();
    }

    @Test
    public void alertsOverTheSocketUntilTheServiceEndsIt() throws Exception {
        chooseAlert("4363725", "7");
        // MainService is running when the tracking broadcast goes out, as it would be on a device.
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        TestHost.app().sendBroadcast(new Intent("START_TRACKING_SERVICE"));
        // Delivers the broadcast, which queues a start of the tracker.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(GPSTrackerService.class.getName(), started.getComponent().getClassName());
        // The tracker is built from the queued intent, so it starts exactly as the broadcast
        // asked.
        ServiceController<GPSTrackerService> tracker = Robolectric.buildService(GPSTrackerService.class, started).create().startCommand(0, 1);
        Vibrator vibrator = (Vibrator) TestHost.app().getSystemService(Context.VIBRATOR_SERVICE);
        // Starting the tracker vibrates for 400 ms.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        // The first fix must find the socket connected for the alert to go over it rather than by
        // SMS.
        TestHost.await(socket::connected);

        fix(14.1122, 122.9553);
        // The server creates the alert record on the first fix, which can take a moment, hence the
        // wait.
        TestHost.await(() -> alert() != null);
        JSONObject alert = alert();
        assertEquals("GENERAL|ROBBERY|14.1122|122.9553", alert.getString("alert_type") + "|" + alert.getString("pnpi")
                + "|" + alert.getJSONArray("track").getJSONObject(0).getString("lat")
                + "|" + alert.getJSONArray("track").getJSONObject(0).getString("lng"));
        // Over the socket, the alert counts as active once the server has it.
        assertEquals(1, prefs.getInt("alert_status", 0));
        fix(14.2, 122.96);
        // Waits for the second fix to land as the newest track point.
        TestHost.await(() -> lastTrackPoint().equals("14.2,122.96"));
        assertEquals(2, alert().getJSONArray("track").length()); // one point a fix

        // The alert is ended on the server's side; the tracker learns of it through its end_alert
        // socket listener.
        TestHost.server("POST", "/alerts/" + imei + "/end", null);
        // A default of 1 keeps the wait going until the tracker has actually written 0.
        TestHost.await(() -> prefs.getInt("alert_status", 1) == 0);
        assertEquals(GPSTrackerService.class.getName(), nextStoppedService());
        // destroy must undo everything the tracker registered: both socket listeners and the
        // SMS_SENT receiver.
        tracker.destroy();
        assertTrue(socket.listeners("end_alert").isEmpty());
        assertTrue(socket.listeners("reconnect").isEmpty());
        assertFalse(shadowOf(TestHost.app()).hasReceiverForIntent(new Intent("SMS_SENT")));
    }

    @Test
    public void alertsBySmsWhileTheSocketIsDown() {
        chooseAlert("4363725", "7");
        // Connected first and then disconnected, so the fixes below go by SMS.
        startWithTheSocketDown();

        fix(14.1, 122.9);
        ShadowSmsManager.TextSmsParams alert = lastSms();
        // The alert goes to the number the tracker uses by default.
        assertEquals("+630000000000", alert.getDestinationAddress());
        // The body carries the imei, the fix, the type code and the incident code; here incident 7
        // passes through unchanged as 7.
        assertEquals("26327:25378:" + imei + ",14.1,122.9,4363725,7", alert.getText());
        // Sending alone does not make the alert active; the sent report does.
        assertEquals(0, prefs.getInt("alert_status", 0));
        smsResult(alert, Activity.RESULT_OK);
        assertEquals(1, prefs.getInt("alert_status", 0));

        // Later fixes send only the imei and the position, under a different prefix.
        fix(14.2, 122.95);
        ShadowSmsManager.TextSmsParams update = lastSms();
        assertEquals("+630000000000", update.getDestinationAddress());
        assertEquals("26327:73776673:" + imei + ",14.2,122.95", update.getText());
    }

    @Test
    public void aFailedAlertSmsEndsTheTracking() {
        // Incident fir maps to 3473, as the incident table below also shows, hence 3473 appears
        // twice in the body.
        chooseAlert("3473", "fir");
        startWithTheSocketDown();

        fix(14.1, 122.9);
        ShadowSmsManager.TextSmsParams alert = lastSms();
        assertEquals("26327:25378:" + imei + ",14.1,122.9,3473,3473", alert.getText());
        // A failure report stops the tracker and sets alert_status to 0.
        smsResult(alert, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(GPSTrackerService.class.getName(), nextStoppedService());
        // A default of 1 shows that 0 was actually written.
        assertEquals(0, prefs.getInt("alert_status", 1));
    }

    @Test
    public void imageUpdatesGoToTheSenderOfTheServiceSmsThreeAtMost() {
        chooseAlert("46243", "img");
        // An alert that is already active, so fixes produce updates, and an SMSR for those updates
        // to go to.
        prefs.edit().putInt("alert_status", 1).putString("SMSR", "+639171112222").commit();
        startWithTheSocketDown();
        LocationManager locations = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);

        for (int update = 1; update <= 4; update++) {
            // Calls the listener directly, bypassing the looper and the two-second spacing that
            // fix applies.
            shadowOf(locations).getLocationUpdateListeners().get(0).onLocationChanged(location(14.1, 122.9 + update));
            ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            // The first three updates go to SMSR; the fourth sends nothing.
            if (update <= 3) {
                assertEquals("+639171112222", sent.getDestinationAddress());
                assertEquals("26327:73776673:" + imei + ",14.1," + (122.9 + update), sent.getText());
            } else {
                assertNull(sent);
            }
            // Cleared after each pass, so a null on the fourth pass proves that nothing was sent,
            // rather than showing an old message.
            shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        }
    }

    @Test
    public void aReconnectRejoinsWithTheDeviceId() {
        // Capture must begin before anything connects the socket.
        List<String> sent = TestHost.sentPackets();
        Robolectric.buildService(GPSTrackerService.class).create().startCommand(0, 1);
        // Closing the engine drops the link without a manual disconnect, so socket.io reconnects
        // on its own.
        TestHost.engine().close();
        // The expected packet is an event named rejoin that carries the imei.
        TestHost.await(() -> sent.contains("2[\"rejoin\",\"" + imei + "\"]"));
    }

    @Test
    public void alertAndIncidentCodesFollowTheSmsProtocol() {
        // A started tracker, used only for its code-mapping methods.
        GPSTrackerService tracker = Robolectric.buildService(GPSTrackerService.class).create().startCommand(0, 1).get();
        for (String code : new String[]{"44447475", "4363725", "46243", "84346", "765423", "6334225", "3473"}) {
            chooseAlert(code, null);
            // Each known type code read from the database maps back to the same code.
            assertEquals(code, tracker.alertTypeToCode(tracker.getAlertType()));
        }
        chooseAlert("12345", null);
        // An unknown code yields no type at all.
        assertNull(tracker.getAlertType());

        // Pairs of a pnpi value and its expected code: numbers pass through unchanged, three names
        // map to codes and an unknown name gives null.
        String[][] incidents = {{"8", "8"}, {"7", "7"}, {"74", "74"}, {"3", "3"}, {"0", "0"},
                {"med", "6334225"}, {"fir", "3473"}, {"img", "46243"}, {"x", null}};
        for (String[] incident : incidents) {
            prefs.edit().putString("pnpi", incident[0]).commit();
            assertEquals(incident[1], tracker.incidentToCode(tracker.getIncidentFromPnpi()));
        }
    }

    /** The alert screen's part, which is not in this program: the chosen alert and incident. */
    private void chooseAlert(String typeCode, String pnpi) {
        DatabaseHelper database = DatabaseHelper.getInstance(TestHost.app());
        // Clears the table first, so the single row inserted below is the only alert.
        database.getWritableDatabase().delete("alert", null, null);
        ContentValues row = new ContentValues();
        row.put("alert_type", typeCode);
        database.getWritableDatabase().insert("alert", null, row);
        // A null pnpi removes the key, since putString with null acts as a removal.
        prefs.edit().putString("pnpi", pnpi).commit();
    }

    private void startWithTheSocketDown() {
        Robolectric.buildService(GPSTrackerService.class).create().startCommand(0, 1);
        // Waits for the tracker's connection first, so a connect still in progress cannot undo the
        // disconnect below.
        TestHost.await(socket::connected);
        // A manual disconnect, which socket.io does not reconnect by itself.
        socket.disconnect();
        TestHost.await(() -> !socket.connected());
    }

    /** A GPS fix, two seconds after the last: the service asks for one a second at most. */
    private static void fix(double lat, double lng) {
        // Moves the main looper clock forward two seconds, so the new fix clears the rate limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        LocationManager locations = (LocationManager) TestHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location(lat, lng));
        // Runs the listener callbacks and anything they posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Current wall-clock and boot times make the fix look fresh to the location stack.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String nextStoppedService() {
        // A one-element array, so the lambda can hand back the intent.
        Intent[] stopped = {null};
        // The stop can follow a socket event on another thread, hence the wait.
        TestHost.await(() -> (stopped[0] = shadowOf(TestHost.app()).getNextStoppedService()) != null);
        return stopped[0].getComponent().getClassName();
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Clears the record of the last message, so the next lastSms sees only newer messages; a
        // null means nothing was sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        return sent;
    }

    /** The radio's report on a sent SMS. */
    private static void smsResult(ShadowSmsManager.TextSmsParams sms, int resultCode) {
        // Re-sends the intent saved in the SMS's sent PendingIntent as an ordered broadcast
        // carrying the result code, which the tracker's SMS_SENT receiver reads.
        TestHost.app().sendOrderedBroadcast(shadowOf(sms.getSentIntent()).getSavedIntent(), null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject alert() {
        // Null until the server has created the alert.
        return TestHost.stored("/alerts", imei);
    }

    private String lastTrackPoint() {
        try {
            JSONArray track = alert().getJSONArray("track");
            // The newest point is the last one in the track.
            JSONObject point = track.getJSONObject(track.length() - 1);
            return point.getString("lat") + "," + point.getString("lng");
        } catch (Exception e) {
            // Any failure, including having no alert yet, fails the test at once rather than
            // letting await try again.
            throw new AssertionError(e);
        }
    }
}
