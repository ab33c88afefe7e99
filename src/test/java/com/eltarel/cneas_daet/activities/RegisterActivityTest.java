/*
 * Exercises the registration screen end to end against the server named by server_url. Each test
 * starts from a fresh device and reaches the screen through the splash, as a user would. It then
 * drives the screen's dialogs and checks what the server stored, what was saved in cneaspref and
 * which screen opens next. Network replies are waited for with TestHost.await, while delayed
 * main-thread work is run by idling the looper. The socket the services opened is closed after
 * every test.
 */
package com.eltarel.cneas_daet.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.eltarel.cneas_agila.R;
import com.eltarel.cneas_daet.TestHost;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * Digits of the Android ID, which the app sends as its imei; used to find this device's
     * records on the server.
     */
    private String imei;
    private RegisterActivity activity;

    @Before
    public void setUp() {
        imei = TestHost.newDevice();
        // The registration screen, reached because a new device has no ssid.
        activity = (RegisterActivity) launch();
    }

    @After
    public void tearDown() {
        TestHost.app().getSocket().close();
    }

    @Test
    public void termsDialogAgreeClosesItAndTermsOpensTheTerms() {
        // The screen shows the terms dialog as it opens, so it is the latest dialog here.
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.btnTerms).performClick();
        // Terms opens the terms screen while the dialog stays up until Agree is pressed.
        assertShowsTerms(shadowOf(activity).getNextStartedActivity());
        assertTrue(terms.isShowing());

        terms.findViewById(R.id.btnAgree).performClick();
        assertFalse(terms.isShowing());
    }

    @Test
    public void termsLinkOpensTheTerms() {
        activity.findViewById(R.id.tvTerms).performClick();
        assertShowsTerms(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contactNumberDialogShowsTheSimNumberAndTakesElevenToThirteenCharacters() {
        SubscriptionManager sims = activity.getSystemService(SubscriptionManager.class);
        // The expected values below show 9171234569 gaining a leading 0 and 639181234563 having
        // its leading 63 replaced by a 0.
        shadowOf(sims).setActiveSubscriptionInfos(sim(1, "9171234569"), sim(2, "639181234563"));
        // The screen is built again after the SIMs are set, so the new screen reads them.
        activity = Robolectric.setupActivity(RegisterActivity.class);
        activity.findViewById(R.id.txtContact).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.txtContact);
        assertEquals("09171234569", number.getText().toString());
        // The second SIM's number is checked in prefs, under nsim2.
        assertEquals("09181234563", activity.getSharedPreferences("cneaspref", Context.MODE_PRIVATE).getString("nsim2", null));

        // Lengths 10 and 14 sit on either side of the accepted range; each keeps the dialog open
        // and shows an error toast.
        for (String wrong : new String[]{"0917123456", "09171234567890"}) {
            number.setText(wrong);
            dialog.findViewById(R.id.btnOk).performClick();
            assertTrue(dialog.isShowing());
            assertEquals("Error: Invalid Contact Number.", ShadowToast.getTextOfLatestToast());
        }

        // 11 characters is accepted: the dialog closes and the number is copied into the form's
        // field.
        number.setText("09171234567");
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("09171234567", ((EditText) activity.findViewById(R.id.txtContact)).getText().toString());
    }

    @Test
    public void emptyFieldAsksToFillUpAndSendsNothing() {
        // A valid form with one field then emptied, so only the empty-field check can block it.
        fillForm();
        ((EditText) activity.findViewById(R.id.txtMname)).setText("");
        // The error comes straight away, with no confirm dialog before it: the empty-field check
        // runs first.
        activity.findViewById(R.id.btnRegister).performClick();

        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Error: Not Register. Please fill up all textbox.",
                ((TextView) error.findViewById(R.id.txt_textArea)).getText().toString());
        error.findViewById(R.id.btn_ok).performClick();
        // Moves the main looper clock forward 500 ms, so any delayed dismissal has run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(error.isShowing());
        assertFalse(activity.isFinishing());
        // The imei appears nowhere in the list, so no registration reached the server.
        assertFalse(TestHost.server("GET", "/registrations", null).contains(imei));
    }

    @Test
    public void noInternetEndsTheRegistration() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network at all, the app's connectivity check fails before anything is
        // sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        fillForm();
        register();

        // The confirm dialog has no txt_textArea, so this waits until the error dialog has
        // replaced it as the latest.
        TestHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txt_textArea) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_internet) + " Register.",
                ((TextView) error.findViewById(R.id.txt_textArea)).getText().toString());
        error.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Unlike the empty-field error, this error closes the registration screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registersTheDeviceOnceAndOpensTheSplashScreen() throws Exception {
        fillForm();
        register();
        // The screen finishing shows the server answered and the app moved on.
        TestHost.await(activity::isFinishing);

        JSONObject stored = TestHost.stored("/registrations", imei);
        // All six fields go into one string, so a mismatch shows every value; the brgy value is
        // the one at spinner position 3.
        assertEquals("Juan|Santos|Dela Cruz|09171234567|Bagasbas|404", stored.getString("fname") + "|"
                + stored.getString("mname") + "|" + stored.getString("lname") + "|" + stored.getString("contact")
                + "|" + stored.getString("brgy") + "|" + stored.getString("sirnum"));
        SharedPreferences prefs = activity.getSharedPreferences("cneaspref", Context.MODE_PRIVATE);
        // ssid holds the id of the server's record.
        assertEquals(stored.getString("id"), prefs.getString("ssid", null));
        assertEquals(imei, prefs.getString("imei", null));
        assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // commit clears synchronously, so the relaunch sees no ssid and opens registration again.
        prefs.edit().clear().commit(); // reinstalled: the app forgot the device, the server did not
        activity = (RegisterActivity) launch();
        fillForm();
        register();
        // The server already holds this imei, so the second attempt is refused with a toast and
        // the screen stays open.
        TestHost.await(() -> "ERROR: Not Register".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    /** The app from its launcher, as a user starts it: it opens the registration screen. */
    private static Activity launch() {
        // setupActivity creates, starts and resumes the splash, so its permission request is
        // pending.
        Activity splash = Robolectric.setupActivity(SplashScreen.class);
        TestHost.answerPermissions(splash, true);
        // Runs the services the splash started before following it, the same order a device would
        // see.
        TestHost.runStartedServices();
        return TestHost.follow(splash);
    }

    private static SubscriptionInfo sim(int slot, String number) {
        // The id comes from the slot number and the slot index is zero-based; a distinct ICC id
        // per slot keeps the two subscriptions apart.
        return ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(slot)
                .setSimSlotIndex(slot - 1).setIccId("89630" + slot).setNumber(number).buildSubscriptionInfo();
    }

    private void fillForm() {
        ((EditText) activity.findViewById(R.id.txtFname)).setText("Juan");
        ((EditText) activity.findViewById(R.id.txtMname)).setText("Santos");
        ((EditText) activity.findViewById(R.id.txtLname)).setText("Dela Cruz");
        ((Spinner) activity.findViewById(R.id.txtBrgy)).setSelection(3);
        // The contact field is filled through its dialog, as a user must fill it; OK copies the
        // number into the field.
        activity.findViewById(R.id.txtContact).performClick();
        Dialog number = ShadowDialog.getLatestDialog();
        ((EditText) number.findViewById(R.id.txtContact)).setText("09171234567");
        number.findViewById(R.id.btnOk).performClick();
    }

    private void register() {
        activity.findViewById(R.id.btnRegister).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm text repeats the contact number that fillForm entered.
        assertEquals(activity.getString(R.string.confirm) + " 09171234567 for your AGILA activation.",
                ((TextView) confirm.findViewById(R.id.textView9)).getText().toString());
        // OK on the confirm dialog is what sends the registration.
        confirm.findViewById(R.id.btnOk).performClick();
    }

    private void assertShowsTerms(Intent intent) {
        // Only the first line of the text the terms screen shows is checked.
        TermActivity terms = Robolectric.buildActivity(TermActivity.class, intent).setup().get();
        String text = ((TextView) terms.findViewById(R.id.tvTerms)).getText().toString();
        assertTrue(text.startsWith("TERMS OF SERVICE\n"));
    }
}
