/*
 * Exercises NotificationService against the socket server TestHost runs. register() signs a device
 * up over the socket and stores its ssid and imei; post() makes the server send a notification;
 * handledLists() adds a second receive_notification listener that tells the test when the
 * service's own listener has finished with a list. The tests check the numbered title, content and
 * date preferences, the notification shown and the list NotificationActivity builds from its
 * content intent. They also check that an unchanged first entry shows nothing, that auto_login
 * goes out once an ssid exists, and that a destroyed service restarts itself.
 */
package com.eltarel.cneas_daet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import com.eltarel.cneas_agila.R;
import com.eltarel.cneas_daet.TestHost;
import com.eltarel.cneas_daet.activities.NotificationActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private String imei;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // The imei that newDevice returns is registered by register() and must reappear in the
        // auto_login packet.
        imei = TestHost.newDevice();
        prefs = TestHost.app().getSharedPreferences("cneaspref", Context.MODE_PRIVATE);
        notifications = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        TestHost.app().getSocket().close();
    }

    @Test
    public void storesPostedNotificationsShowsANewOneAndOpensTheList() throws Exception {
        register();
        // Started after register(), so the service logs in with the stored ssid and receives the
        // lists.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // The nanoTime token makes these titles unique, so the waits and asserts can match only
        // entries this test posted.
        String token = Long.toString(System.nanoTime());
        List<String> handled = handledLists();
        post("Flood " + token, "Evacuate to the plaza");
        post("Road closed " + token, "Use the bypass");
        // Waiting for the later post's list ensures both posts are stored; entries are kept newest
        // first, so index 0 holds "Road closed" and index 1 holds "Flood".
        TestHost.await(() -> handled.stream().anyMatch(list -> list.contains("Road closed " + token)));

        assertEquals("Use the bypass", prefs.getString("content0", null));
        assertEquals("Flood " + token, prefs.getString("title1", null));
        assertEquals("Evacuate to the plaza", prefs.getString("content1", null));
        assertTrue(prefs.getString("date1", "").length() > 0);
        Notification shown = shadowOf(notifications).getNotification(26327);
        assertEquals(TestHost.app().getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification title is the app name, and its text is the title of the newest entry.
        assertEquals("Road closed " + token, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Opens the activity with the intent saved in the notification's PendingIntent, just as
        // tapping the notification would.
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        ListView entries = list.findViewById(R.id.lvNotifications);
        // One row for each stored entry, counted by nofn.
        assertEquals(prefs.getInt("nofn", 0), entries.getAdapter().getCount());
        // A row joins title, content and date with newlines.
        assertEquals("Road closed " + token + "\nUse the bypass\n" + prefs.getString("date0", null),
                entries.getAdapter().getItem(0));
    }

    @Test
    public void theSameFirstEntryAgainShowsNothing() throws Exception {
        register();
        // Posted before the service starts, so the list the first login receives already contains
        // it.
        post("Curfew " + System.nanoTime(), "From 10 pm");
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // The last entry's date is the listener's last write
        TestHost.await(() -> prefs.contains("date" + (prefs.getInt("nofn", 0) - 1)));
        // Clears what the first login showed, so only a notification from the second login would
        // be counted.
        notifications.cancelAll();

        String last = "date" + (prefs.getInt("nofn", 0) - 1);
        // Removing the last date creates a signal: because the listener writes that key last, its
        // return means the second list has been fully handled.
        prefs.edit().remove(last).commit();
        service.startCommand(0, 2); // logs in again: the stand-in sends the same list
        TestHost.await(() -> prefs.contains(last));
        // The first entry matches the one stored, so no notification is posted.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void logsInOnlyOnceAnSsidIsStored() throws Exception {
        // Collected from before the service starts, so packets from its first start are included.
        List<String> sent = TestHost.sentPackets();
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        String id = register();
        // The first start happens before an ssid exists; only this second start may send
        // auto_login.
        service.startCommand(0, 2);

        TestHost.await(() -> sent.stream().anyMatch(packet -> packet.contains("auto_login")));
        assertEquals(1, sent.stream().filter(packet -> packet.contains("auto_login")).count());
        // Socket.IO writes an event as packet type 2 followed by a JSON array that holds the event
        // name and its payload.
        assertTrue(sent.contains("2[\"auto_login\",{\"imei\":\"" + imei + "\",\"id\":\"" + id + "\"}]"));
    }

    @Test
    public void destroyedServiceIsStartedAgain() {
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotificationService.class.getName(), TestHost.nextStartedService());
        // Exactly one restart is requested.
        assertNull(TestHost.nextStartedService());
    }

    /** Registers this device at the stand-in and stores its ssid and imei, as RegisterActivity does. */
    private String register() throws Exception {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        // The once-listener is added before connect and emit so that the reply cannot arrive
        // unobserved.
        TestHost.app().getSocket().once("registration_status", args -> reply.set((JSONObject) args[0]));
        TestHost.app().getSocket().connect();
        TestHost.app().getSocket().emit("user_reg", new JSONObject().put("fname", "Ana").put("mname", "Reyes")
                .put("lname", "Cruz").put("contact", "09181234567").put("brgy", "Gubat").put("imei", imei));
        // The reply arrives on the socket's thread; the AtomicReference makes it visible to the
        // test thread polling here.
        TestHost.await(() -> reply.get() != null);
        String id = reply.get().getString("id");
        prefs.edit().putString("ssid", id).putString("imei", imei).commit();
        return id;
    }

    /**
     * The lists the service's receive_notification listener has finished with: this listener,
     * added after the service's, runs after it on the socket's thread.
     */
    private static List<String> handledLists() {
        // Copy-on-write because the socket thread appends while the test thread streams the list.
        List<String> handled = new CopyOnWriteArrayList<>();
        TestHost.app().getSocket().on("receive_notification", args -> handled.add(args[0].toString()));
        return handled;
    }

    private static void post(String title, String content) throws Exception {
        TestHost.server("POST", "/notifications", new JSONObject().put("title", title).put("content", content).toString());
    }
}
