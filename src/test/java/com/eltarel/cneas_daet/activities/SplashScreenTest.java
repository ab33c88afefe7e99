/*
 * Checks the launcher's two outcomes without running the services. When every permission is
 * denied, the splash still starts MainService then NotificationService and hands off to
 * registration. A device with a stored ssid starts the same services and stays on the splash.
 * Service starts are read straight from Robolectric's queue, in the order start() issued them.
 */
package com.eltarel.cneas_daet.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.eltarel.cneas_daet.TestHost;
import com.eltarel.cneas_daet.services.MainService;
import com.eltarel.cneas_daet.services.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launchAsksPermissionsStartsServicesAndOpensRegistration() {
        TestHost.newDevice();
        Activity splash = Robolectric.setupActivity(SplashScreen.class);
        // The exact permission list, in the order the splash asks for it.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // Denying everything must still lead on, since both callbacks start the app.
        TestHost.answerPermissions(splash, false);
        assertServicesStarted();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash finishes only when it hands off to registration.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registeredDeviceStartsServicesAndStays() {
        TestHost.newDevice();
        // Any stored ssid marks the device as registered; commit makes it visible before the
        // splash is built.
        TestHost.app().getSharedPreferences("cneaspref", Context.MODE_PRIVATE).edit().putString("ssid", "7").commit();
        Activity splash = Robolectric.setupActivity(SplashScreen.class);
        TestHost.answerPermissions(splash, true);

        assertServicesStarted();
        // follow returns null because no screen was opened.
        assertNull(TestHost.follow(splash));
        assertFalse(splash.isFinishing());
    }

    private static void assertServicesStarted() {
        // nextStartedService consumes from the queue, so the two calls check both starts and their
        // order.
        assertEquals(MainService.class.getName(), TestHost.nextStartedService());
        assertEquals(NotificationService.class.getName(), TestHost.nextStartedService());
    }
}
