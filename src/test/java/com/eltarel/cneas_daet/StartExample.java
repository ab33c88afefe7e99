/*
 * Drives one launch of the app the way a user would and prints to standard output what happened
 * along the way. It asserts nothing, so it serves as a demonstration rather than a check. The
 * steps must run in order: new device, permission answer, service runs, then the hop to the next
 * screen, whose text and topmost dialog are printed last.
 */
package com.eltarel.cneas_daet;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltarel.cneas_daet.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, and prints what its first screen shows. Robolectric
 * creates the app from the manifest; TestHost does the device's part: an Android ID, a connected
 * network, the user allowing the permissions, running the services the app starts and following
 * the screen it opens. Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        TestHost.newDevice();
        // setup takes the splash through create, start and resume, so its permission request is
        // already pending here.
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TestHost.answerPermissions(splash, true);
        // runStartedServices drains the start queue, so the services are created and started
        // before the screen hop.
        for (String service : TestHost.runStartedServices()) {
            System.out.println("service started: " + service);
        }
        Activity screen = TestHost.follow(splash);
        System.out.println("screen opened: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        // The latest dialog created, such as the terms dialog the registration screen opens; a
        // dismissed dialog is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
        // Closes the shared socket so connections the services opened do not carry on past the
        // run.
        TestHost.app().getSocket().close();
    }

    private static void print(View view) {
        // Visibility is checked only on the TextView itself, not on its parents. Buttons and edit
        // fields are counted too, since they are TextViews.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead, so blank inputs still show what they ask
            // for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            // Walks the tree depth-first, with children in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
