/*
 * Drives MainService under Robolectric and checks how it reacts to broadcasts. start() creates and
 * starts the service, and broadcast() sends an intent; both then drain the main looper so
 * receivers and queued work have run before any assertion. TestHost.nextStartedService reports, in
 * order, the services the code under test asked to start. Each test begins with a fresh TestHost
 * device and reads the "cneaspref" preferences the service reads. The SMS test builds a raw PDU so
 * that the service's own parsing runs on it.
 */
package com.eltarel.cneas_daet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.eltarel.cneas_daet.TestHost;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /**
     * Actions the service must have receivers for while it runs and must no longer have after
     * destroy; the same array serves both checks.
     */
    private static final Intent[] RECEIVED = {new Intent(Intent.ACTION_SCREEN_ON),
            new Intent("android.provider.Telephony.SMS_RECEIVED"), new Intent("START_TRACKING_SERVICE"),
            new Intent(ConnectivityManager.CONNECTIVITY_ACTION)};

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestHost.newDevice();
        // Fetched after newDevice so the preferences belong to the app TestHost has just reset.
        prefs = TestHost.app().getSharedPreferences("cneaspref", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Closing the socket after every test keeps one test's connection from leaking into the
        // next.
        TestHost.app().getSocket().close();
    }

    @Test
    public void registersItsReceiversAndResumesAnActiveAlert() {
        // Committed synchronously before start, so the service already sees an active alert (1)
        // when it is created and started.
        prefs.edit().putInt("alert_status", 1).commit();
        start();
        for (Intent intent : RECEIVED) {
            assertTrue(intent.getAction(), shadowOf(TestHost.app()).hasReceiverForIntent(intent));
        }
        // The active alert is resumed by starting GPSTrackerService as part of start-up.
        assertEquals(GPSTrackerService.class.getName(), TestHost.nextStartedService());
    }

    @Test
    public void screenOnOrUnlockResumesOnlyAnActiveAlert() {
        start();
        // With no alert_status stored, neither start-up nor screen-on starts any service.
        assertNull(TestHost.nextStartedService());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(TestHost.nextStartedService());

        prefs.edit().putInt("alert_status", 1).commit();
        // Even with an active alert, screen-off resumes nothing; only user-present (unlock) does,
        // as the next check shows.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(TestHost.nextStartedService());
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(GPSTrackerService.class.getName(), TestHost.nextStartedService());
    }

    @Test
    public void aConnectedNetworkConnectsTheSocket() {
        start();
        assertFalse(TestHost.app().getSocket().connected());
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The connection completes off the main looper, so await polls until connected() turns
        // true instead of asserting once.
        TestHost.await(TestHost.app().getSocket()::connected);
    }

    @Test
    public void anSmsInTheAppsFormatGivesTheImageRecipient() {
        start();
        // A body in the app's form stores its sender under SMSR; the plain message that follows
        // leaves that value unchanged.
        broadcast(incomingSms("+639170000001", "26327:ok"));
        assertEquals("+639170000001", prefs.getString("SMSR", null));
        broadcast(incomingSms("+639189999999", "See you at 5"));
        assertEquals("+639170000001", prefs.getString("SMSR", null));
    }

    @Test
    public void aDestroyedOrRemovedServiceIsStartedAgain() {
        ServiceController<MainService> service = start();
        // Removing the task makes the service ask for MainService to be started again.
        service.get().onTaskRemoved(new Intent());
        assertEquals(MainService.class.getName(), TestHost.nextStartedService());
        service.startCommand(0, 2); // the running instance gets the restart


        service.destroy();
        // Idle after destroy so that unregistering and the restart request have both run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : RECEIVED) {
            assertFalse(intent.getAction(), shadowOf(TestHost.app()).hasReceiverForIntent(intent));
        }
        assertEquals(MainService.class.getName(), TestHost.nextStartedService());
    }

    private static ServiceController<MainService> start() {
        // startId 1 plays the system's first start; later startCommand calls on the same
        // controller pass higher ids.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static void broadcast(Intent intent) {
        TestHost.app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS as the radio hands it in: a GSM SMS-DELIVER PDU with its text in UCS-2. */
    private static Intent incomingSms(String sender, String text) {
        // Drops the leading '+', so the sender must start with one and every remaining character
        // must be a decimal digit.
        String digits = sender.substring(1);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: 12 for "639170000001".
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are packed two per byte with the first digit in the low nibble; an odd count pads
        // the last high nibble with 0xF. For "63..." the first byte is 3 << 4 | 6 = 0x36.
        for (int i = 0; i < digits.length(); i += 2) {
            int next = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(next << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x41, 0x21, 0x00, 0x00, 0x00}); // 2026-12-14 12:00:00
        // UTF-16BE gives two bytes per character, so "26327:ok" yields 16 bytes; the length is
        // written as one byte, so text must stay within 127 characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        // "pdus" holds one byte array per message part and "format" names the PDU encoding;
        // Android's SMS intent helpers read these two extras.
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
