/*
 * Runs the sign-up screen. onCreate takes the socket owned by the application object, listens for
 * "registration_status" and "check_taken", and fills the barangay spinner. It records each SIM's
 * number and serial in the "cneaspref" preferences, then shows the terms dialog. Tapping the
 * contact field picks a SIM number, or asks the user to type one, and saves that SIM's serial as
 * "gsrn". Tapping register checks the fields and asks the user to confirm the number. A background
 * request then tests web access before the form fields, a device id and "gsrn" are emitted as
 * "user_reg". onDestroy removes the listeners again.
 */
package com.eltarel.cneas_daet.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eltarel.cneas_agila.R;
import com.eltarel.cneas_daet.SenyasApplication;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Set in onCreate with lowercase letters removed; getImei reads it as its fallback, so getImei
     * only works once onCreate has run.
     */
    private static String androidId;
    private SenyasApplication application;
    private Spinner brgySpinner;


    private Socket apiClient;
    /**
     * Written only by collectFormData and read by submitRegistration right after; it stays false
     * until a form pass has seen a valid input field.
     */
    private boolean formValid = false;
    private EditText contactInput;
    /**
     * Rebuilt on every collectFormData call; registrationListener later reads its "imei", so the
     * reply uses whatever the last collection put there.
     */
    private JSONObject formData;
    /**
     * Assigned in onCreate before loadSimNumbers. "nsim1"/"nsim2" hold SIM numbers, where "09"
     * means unknown. "snsim1"/"snsim2" hold serials, where "" means no SIM.
     */
    SharedPreferences prefs;


    /**
     * Handles "registration_status" replies to "user_reg". Success stores the server's id as
     * "ssid" and the sent "imei", then opens SplashScreen and closes this screen.
     */
    private Emitter.Listener registrationListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                // A payload without "isSuccess" or "id" throws JSONException, which is only
                // printed, so no toast appears and the screen stays open.
                JSONObject result = (JSONObject) args[0];

                if (result.getBoolean("isSuccess")) {
                    SharedPreferences.Editor editor = getSharedPreferences("cneaspref", MODE_PRIVATE).edit();
                    editor.putString("ssid", result.getString("id"));
                    editor.putString("imei", formData.getString("imei"));
                    editor.apply();
                    // The toast and the screen change are posted to the UI thread because socket
                    // listeners are called on the socket's own thread; finish() keeps the user
                    // from returning to this form.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RegisterActivity.this, "Success Register", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(RegisterActivity.this, SplashScreen.class));
                            finish();
                        }


                    });


                } else {

                    runOnUiThread(() -> Toast.makeText(RegisterActivity.this, "ERROR: Not Register", Toast.LENGTH_SHORT).show());

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles "check_taken" replies by reading the boolean "result"; a missing key is only
     * printed.
     */
    private Emitter.Listener checkTakenListener = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject result = (JSONObject) args[0];
            try {

                if (result.getBoolean("result")) {

                    RegisterActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };


    /**
     * Makes a blocking HTTP request, so it must run off the main thread; it runs from
     * CheckInternetTask.doInBackground. Returns true only when the active network is Wi-Fi or
     * mobile and the page answers 200. Any other network type, no network, a non-200 code or an
     * IOException gives false.
     */
    private boolean hasInternetAccess(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                try {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL("http://google.com.ph/").openConnection());
                    // Only the connect phase is limited to 10 seconds.
                    urlc.setConnectTimeout(10 * 1000);
                    urlc.connect();

                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        urlc.disconnect();
                        return true;
                    } else {
                        urlc.disconnect();
                        return false;
                    }
                } catch (MalformedURLException e1) {
                    return false;
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Shows a dialog that cannot be cancelled, and its OK button acts after a 500 ms delay. For
     * the exact "please fill up all textbox" message it only closes the dialog, so the user can
     * fix the form. For any other text, such as the no-internet message from CheckInternetTask, it
     * finishes the activity.
     */
    private void showErrorDialog(String text) {
        final LayoutInflater inflater = LayoutInflater.from(RegisterActivity.this);
        final View alertLayout = inflater.inflate(R.layout.dialog_exit_app, null);
        final AlertDialog alert = new AlertDialog.Builder(RegisterActivity.this).create();
        alert.setView(alertLayout);
        alert.setCancelable(false);
        TextView textArea = alertLayout.findViewById(R.id.txt_textArea);
        Button btnOk = alertLayout.findViewById(R.id.btn_ok);
        textArea.setText(text);
        // The match is on the exact string, so a change to the message in clickListener must also
        // be made here and in the runnable below.
        if (textArea.getText().toString().equals("Error: Not Register. Please fill up all textbox.")) {
            btnOk.setText("OK");

        }
        alertLayout.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (textArea.getText().toString().equals("Error: Not Register. Please fill up all textbox.")) {
                            alert.dismiss();
                        } else {
                            finish();
                        }
                    }
                };
                handler.postDelayed(runnable, 500);

            }
        });
        alert.show();
    }

    /**
     * Works in two modes, chosen by the text. "Choose your SIM Number" turns the two buttons into
     * SIM 1 and SIM 2 pickers; any other text is a plain confirmation. There, OK starts the
     * internet check that leads to submitRegistration, and the second button only closes the
     * dialog.
     */
    private void showConfirmDialog(String text) {
        final LayoutInflater inflater = LayoutInflater.from(RegisterActivity.this);
        final View alertLayout = inflater.inflate(R.layout.dialog_confirm_reg, null);
        final AlertDialog alert = new AlertDialog.Builder(RegisterActivity.this).create();
        alert.setView(alertLayout);
        alert.setCancelable(false);
        TextView textArea = alertLayout.findViewById(R.id.textView9);
        TextView header = alertLayout.findViewById(R.id.textView5);

        textArea.setText(text);


        Button btnOk = alertLayout.findViewById(R.id.btnOk);
        Button btnExit = alertLayout.findViewById(R.id.btnExit);


        if (text.equals("Choose your SIM Number")) {
            header.setText("Select SIM Card");

            // A slot button is enabled only when its serial is non-empty. loadSimNumbers writes
            // "404" for an active SIM with a blank ICCID, so such a slot stays selectable.
            if (!prefs.getString("snsim1", "").equals("")) {
                btnOk.setText("SIM 1 (" + prefs.getString("nsim1", "") + ")");
                btnOk.setEnabled(true);
            } else {
                btnOk.setText("SIM 1 (NO SIM)");
                btnOk.setEnabled(false);
            }

            if (!prefs.getString("snsim2", "").equals("")) {
                btnExit.setText("SIM 2 (" + prefs.getString("nsim2", "") + ")");
                btnExit.setEnabled(true);
            } else {
                btnExit.setText("SIM 2 (NO SIM)");
                btnExit.setEnabled(false);
            }

        }
        alertLayout.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if (text.equals("Choose your SIM Number")) {

                    // "09" is the no-number marker from loadSimNumbers, so the user is asked to
                    // type the number. Otherwise the number fills the contact field and that SIM's
                    // serial becomes "gsrn", which collectFormData sends as "sirnum".
                    if (prefs.getString("nsim1", "").equals("09")) {

                        showUpdateNumberDialog("sim1");

                    } else {
                        contactInput.setText(prefs.getString("nsim1", ""));
                        SharedPreferences.Editor editor = getSharedPreferences("cneaspref", MODE_PRIVATE).edit();
                        editor.putString("gsrn", prefs.getString("snsim1", ""));
                        editor.apply();

                    }

                } else {

                    // The check runs in an AsyncTask because hasInternetAccess makes a network
                    // request. Registration is only emitted from its onPostExecute.
                    CheckInternetTask checkInternetTask = new CheckInternetTask();
                    checkInternetTask.execute();

                }
                // This dialog closes in every branch; a number dialog opened above is a separate
                // dialog and stays up.
                alert.dismiss();

            }
        });

        alertLayout.findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (text.equals("Choose your SIM Number")) {

                    // Same choice as the SIM 1 button, for the second slot's keys.
                    if (prefs.getString("nsim2", "").equals("09")) {

                        showUpdateNumberDialog("sim2");

                    } else {
                        contactInput.setText(prefs.getString("nsim2", ""));
                        SharedPreferences.Editor editor = getSharedPreferences("cneaspref", MODE_PRIVATE).edit();
                        editor.putString("gsrn", prefs.getString("snsim2", ""));
                        editor.apply();

                    }


                }
                alert.dismiss();
            }
        });

        alert.show();
    }

    /**
     * The terms dialog cannot be cancelled, so Agree is the only way to close it. The Terms button
     * opens TermActivity on top and leaves the dialog in place for when the user returns.
     */
    private void showTermsDialog() {
        final LayoutInflater inflater = LayoutInflater.from(RegisterActivity.this);
        final View alertLayout = inflater.inflate(R.layout.dialog_app_term, null);
        final AlertDialog alert = new AlertDialog.Builder(RegisterActivity.this).create();
        alert.setView(alertLayout);
        alert.setCancelable(false);


        Button btnTerms = alertLayout.findViewById(R.id.btnTerms);
        Button btnAgree = alertLayout.findViewById(R.id.btnAgree);


        alertLayout.findViewById(R.id.btnTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(RegisterActivity.this, TermActivity.class));


            }
        });

        alertLayout.findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                alert.dismiss();


            }
        });

        alert.show();
    }

    /**
     * Walks the direct children of the regform layout in order. Each EditText must be non-blank
     * and each Spinner must be past position 0; the view's tag becomes the JSON key. The first
     * invalid field sets formValid false and stops the walk. Example: a filled field then a
     * spinner at position 0 puts the first value, sets true, then sets false and breaks. "imei"
     * and "sirnum" are added in every case.
     */
    private void collectFormData() {

        try {
            LinearLayout form = findViewById(R.id.regform);


            formData = new JSONObject();
            for (int i = 0; i <= form.getChildCount() - 1; i++) {
                final View currentChild = form.getChildAt(i);

                if (currentChild instanceof EditText) {
                    if (isTextFieldValid((EditText) currentChild)) {
                        formData.put(currentChild.getTag().toString(),
                                ((EditText) currentChild).getText().toString());
                        formValid = true;
                        continue;
                    }
                } else if (currentChild instanceof Spinner) {
                    if (isSpinnerSelected((Spinner) currentChild)) {
                        formData.put(currentChild.getTag().toString(),
                                ((Spinner) currentChild).getSelectedItem().toString());

                        formValid = true;
                        continue;
                    }
                } else {
                    // other views in the form are not input fields
                    continue;
                }
                // Reached only when an EditText or Spinner failed its check, because valid fields
                // and other views skip ahead with continue.
                formValid = false;
                break;

            }

            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);


            // getImei falls back to androidId, which onCreate has already set by the time the
            // register button can be used.
            formData.put("imei", getImei(telephonyManager));
            formData.put("sirnum", prefs.getString("gsrn", ""));


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Emits "user_reg" only when every input field passed. The server's answer comes back on
     * "registration_status", which registrationListener handles.
     */
    private void submitRegistration() {
        collectFormData();
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        Toast.makeText(this, getImei(telephonyManager), Toast.LENGTH_SHORT).show();

        // Checks if all fields contain valid data
        if (formValid) {
            apiClient.emit("user_reg", formData);
        } else {
            // Show error message on the UI
            Toast.makeText(RegisterActivity.this, "Error: Not Register", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Before API 23 it reads the single device id; from API 23 it reads slot 0. A
     * SecurityException, or a null or empty result, switches to androidId with uppercase letters
     * removed. onCreate already stripped the lowercase ones, so only digits remain; for example
     * "3F9a" becomes "39".
     */
    public String getImei(TelephonyManager tm) {
        String imeiNum = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                imeiNum = tm.getDeviceId();
            } catch (SecurityException e) {
                imeiNum = "";
            }

        } else {

            try {
                imeiNum = tm.getDeviceId(0);
            } catch (SecurityException e) {
                imeiNum = "";
            }

        }


        // fall back to the digits of the Android ID when no IMEI is available
        if (imeiNum == null || imeiNum.equals("")) {
            imeiNum = androidId.replaceAll("([A-Z])", "");
        }


        return imeiNum;
    }

    /**
     * Each call installs a new adapter, replacing whatever list the spinner showed before.
     */
    public void setSpinnerItems(Spinner spinner, String[] values) {
        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.spinner_textstyle, values);
        spinner.setAdapter(adapter);
    }

    /**
     * The value is trimmed, so a field holding only spaces counts as empty. Clearing the error
     * first removes the mark from a field the user has since filled.
     */
    public boolean isFieldFilled(final EditText toTest) {
        String value = toTest.getText().toString().trim();
        toTest.setError(null); //clear error

        if (value.length() == 0) {
            toTest.setError("Required Field");
            return false;
        }

        return true;
    }

    /**
     * Position 0 is treated as the placeholder entry, and the error is shown on the selected
     * item's view, which must be a TextView.
     */
    public boolean isSpinnerSelected(final Spinner toTest) {
        if ((toTest.getSelectedItemPosition() == 0)) {
            ((TextView) toTest.getSelectedView()).setError("Required Field");
            //Show some error message on UI
            return false;
        }

        return true;
    }

    /**
     * Returns "09" only when the permission is denied. Otherwise it returns whatever the platform
     * reports, which can be null or empty, so loadSimNumbers checks for both.
     */
    public String getPhoneNumber(TelephonyManager tManager) {
        String phoneNumber = "09";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {

                phoneNumber = tManager.getLine1Number();
            } catch (SecurityException e) {
                phoneNumber = "09";
            }

        } else {

            try {
                phoneNumber = tManager.getLine1Number();
            } catch (SecurityException e) {
                phoneNumber = "09";
            }

        }
        return phoneNumber;
    }

    public boolean isTextFieldValid(final EditText toTest) {

        return isFieldFilled(toTest);
    }

    /**
     * "404" is returned when the permission is denied, the same marker loadSimNumbers writes for a
     * blank ICCID.
     */
    public String getSimSerialNumber(TelephonyManager telephonyManager) {

        String simNum = "404";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                simNum = telephonyManager.getSimSerialNumber();
            } catch (SecurityException e) {
                simNum = "404";
            }

        } else {

            try {
                simNum = telephonyManager.getSimSerialNumber();
            } catch (SecurityException e) {
                simNum = "404";
            }

        }

        return simNum;
    }


    /**
     * Prefills the field with nsim1 if it is set, else nsim2, else "09". OK accepts 11 to 13
     * characters, puts the number in the contact field and saves the given slot's serial as
     * "gsrn". Cancel reopens the SIM picker below API 30.
     */
    public void showUpdateNumberDialog(String simSlot) {
        final LayoutInflater inflater = LayoutInflater.from(RegisterActivity.this);
        final View alertLayout = inflater.inflate(R.layout.dialog_update_number, null);
        final AlertDialog alert = new AlertDialog.Builder(RegisterActivity.this).create();
        alert.setView(alertLayout);
        alert.setCancelable(false);

        EditText contactEdit = alertLayout.findViewById(R.id.txtContact);

        String num = "09";

        // loadSimNumbers writes "09" rather than "" for unknown numbers, so this chain normally
        // keeps nsim1, often "09", for the user to complete.
        if (prefs.getString("nsim1", "").equals("")) {
            if (prefs.getString("nsim2", "").equals("")) {
                num = "09";
            } else {
                num = prefs.getString("nsim2", "");
            }
        } else {
            num = prefs.getString("nsim1", "");
        }

        contactEdit.setText(num);

        TextView header = alertLayout.findViewById(R.id.textView5);

        header.setText("CONTACT NUMBER");

        Button btnExit = alertLayout.findViewById(R.id.btnExit);
        btnExit.setText("CANCEL");

        alertLayout.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the same 11 to 13 length range as the register check; for example "09"
                // (length 2) is rejected and the dialog stays open for another try.
                if (contactEdit.getText().length() < 11 || contactEdit.getText().length() > 13) {
                    Toast.makeText(RegisterActivity.this, "Error: Invalid Contact Number.", Toast.LENGTH_SHORT).show();
                } else {

                    contactInput.setText(contactEdit.getText().toString());

                    if (simSlot.equals("sim1")) {
                        SharedPreferences.Editor editor = getSharedPreferences("cneaspref", MODE_PRIVATE).edit();
                        editor.putString("gsrn", prefs.getString("snsim1", ""));
                        editor.apply();


                    } else if (simSlot.equals("sim2")) {
                        SharedPreferences.Editor editor = getSharedPreferences("cneaspref", MODE_PRIVATE).edit();
                        editor.putString("gsrn", prefs.getString("snsim2", ""));
                        editor.apply();

                    }


                    alert.dismiss();

                }


            }
        });

        alertLayout.findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From API 30 the contact field opens this dialog directly without the picker, so
                // cancelling there just closes it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    showConfirmDialog("Choose your SIM Number");
                }


                alert.dismiss();


            }
        });

        alert.show();
    }

    /**
     * Resets both slots to "09" and "" first, so values from an earlier run never survive. From
     * API 22 it fills slots from the active subscriptions in list order. Older devices copy the
     * single line number and serial into both slots. Numbers are rewritten to the 0-prefixed form:
     * 10 characters starting with 9 gain a leading 0, a 12-character "63…" and a 13-character
     * "+63…" have that prefix replaced by "0", and any other length becomes "09".
     */
    public void loadSimNumbers() {

        SharedPreferences.Editor editor = getSharedPreferences("cneaspref", MODE_PRIVATE).edit();
        editor.putString("nsim1", "09");
        editor.putString("snsim1", "");
        editor.putString("nsim2", "09");
        editor.putString("snsim2", "");
        editor.apply();

        String number = "09";

        int countSim = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                // Check SIMs and their numbers

                SubscriptionManager subscriptionManager = SubscriptionManager.from(getApplicationContext());
                List<SubscriptionInfo> subscriptionList = subscriptionManager.getActiveSubscriptionInfoList();
                // no active SIM: keep the defaults written above
                if (subscriptionList == null) {
                    // With no active subscription the defaults written above stay, so both SIM
                    // buttons show NO SIM.
                    return;
                }
                String serialNumber = "";
                for (SubscriptionInfo subscriptionInfo : subscriptionList) {

                    // A blank ICCID is stored as "404" so the slot still counts as present in
                    // showConfirmDialog.
                    if (subscriptionInfo.getIccId().equals("")) {
                        serialNumber = "404";
                    } else {
                        serialNumber = subscriptionInfo.getIccId();
                    }

                    // countSim gives slot keys 1 and 2; a third subscription would write
                    // "nsim3"/"snsim3", which no dialog reads.
                    countSim = countSim + 1;


                    if (subscriptionInfo.getNumber() != null && !subscriptionInfo.getNumber().equals("")) {
                        if (subscriptionInfo.getNumber().length() == 10) {
                            // Example: "9171234567" (10 characters) becomes "09171234567"; a
                            // 10-character value not starting with 9 is kept unchanged.
                            number = subscriptionInfo.getNumber().replaceFirst("^9", "09");
                        } else if (subscriptionInfo.getNumber().length() == 12) {
                            // Example: "639171234567" (12 characters) becomes "09171234567".
                            number = subscriptionInfo.getNumber().replaceFirst("^63", "0");
                        } else if (subscriptionInfo.getNumber().length() == 13) {
                            number = subscriptionInfo.getNumber().replace("+63", "0");
                        } else {
                            number = "09";
                        }
                    } else {
                        number = "09";
                    }


                    // The same editor is reused and applied after each SIM, adding to the defaults
                    // applied at the start.
                    editor.putString("nsim" + countSim, number);
                    editor.putString("snsim" + countSim, serialNumber);
                    editor.apply();



                }


            } else {


                // Below API 22 there is one line number, so both slots get the same number and
                // serial. A null or empty number leaves the defaults.
                String numX = getPhoneNumber((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
                if (numX != null && !numX.equals("")) {
                    number = "09";
                    if (numX.length() == 10) {
                        number = numX.replaceFirst("^9", "09");
                    } else if (numX.length() == 12) {
                        number = numX.replaceFirst("^63", "0");
                    } else if (numX.length() == 13) {
                        number = numX.replace("+63", "0");
                    }

                    editor.putString("nsim1", number);
                    editor.putString("snsim1", getSimSerialNumber((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)));
                    editor.putString("nsim2", number);
                    editor.putString("snsim2", getSimSerialNumber((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)));
                    editor.apply();


                }
            }

        } catch (SecurityException e) {


            // Raised when SIM details are read without the needed phone permission; the defaults
            // written at the start stay, so the user must type a number.
            Toast.makeText(this, "Error: no number", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Order matters: androidId must be set before getImei can run, and prefs must be assigned
     * before loadSimNumbers and the dialogs read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_activity);
        getWindow().setBackgroundDrawableResource(R.drawable.background);


        androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only lowercase letters are removed here; getImei removes uppercase ones when it falls
        // back to this value.
        androidId = androidId.replaceAll("([a-z])", "");


        application = ((SenyasApplication) getApplication());
        apiClient = application.getSocket();
        apiClient.on("eventnamme", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
            }
        });

        // Register "API event" handlers
        apiClient.on("registration_status", registrationListener);
        // The listeners are kept in fields so onDestroy can remove these same instances from the
        // shared socket.
        apiClient.on("check_taken", checkTakenListener);

        /**start button*/
        Button startBtn = findViewById(R.id.btnRegister);
        startBtn.setOnClickListener(clickListener);

        //enable brgy spinner
        brgySpinner = findViewById(R.id.txtBrgy);
        setSpinnerItems(brgySpinner, getResources().getStringArray(R.array.brgy));
        brgySpinner.setEnabled(true);
        // This replaces the adapter set two lines above, so the spinner shows the R.array.daet
        // entries.
        setSpinnerItems(brgySpinner, getResources().getStringArray(R.array.daet));


        //terms of service
        TextView terms = findViewById(R.id.tvTerms);
        terms.setOnClickListener(clickListener);


        //number input
        contactInput = findViewById(R.id.txtContact);
        contactInput.setOnClickListener(clickListener);

        //load sim numbers
        prefs = this.getSharedPreferences("cneaspref", Context.MODE_PRIVATE);
        loadSimNumbers();

        showTermsDialog();

    }

    /**
     * Shared by the register button, the contact field and the terms text, and dispatches on the
     * clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btnRegister:

                    // The names must not be exactly "" (spaces pass here but fail the trimmed
                    // check in collectFormData). The contact must not be "09" or empty and must be
                    // 11 to 13 characters. The barangay must not be the "Select Barangay" entry.
                    // Any failure shows the fill-up error dialog instead of the confirmation.
                    EditText contact = findViewById(R.id.txtContact);
                    EditText fname = findViewById(R.id.txtFname);
                    EditText lname = findViewById(R.id.txtLname);
                    EditText mname = findViewById(R.id.txtMname);

                    Spinner brgySpnr = findViewById(R.id.txtBrgy);

                    // If all fields have valid input, ask the user to confirm the number

                    if (fname.getText().toString().equals("") ||
                            lname.getText().toString().equals("") ||
                            mname.getText().toString().equals("") ||
                            contact.getText().toString().equals("09") ||
                            contact.getText().toString().equals("") ||
                            brgySpnr.getSelectedItem().toString().equals("Select Barangay") ||
                            contact.getText().toString().length() > 13 || contact.getText().toString().length() < 11) {


                        Toast.makeText(RegisterActivity.this, "Error: Not Register. Please fill up all textbox.", Toast.LENGTH_SHORT).show();
                        //Show some error message on UI
                        showErrorDialog("Error: Not Register. Please fill up all textbox.");

                    } else {

                        // The confirmation's OK button starts CheckInternetTask, which submits
                        // only if the web check succeeds.
                        showConfirmDialog(getString(R.string.confirm) + " " + contact.getText() + " for your AGILA activation.");


                    }


                    break;

                case R.id.txtContact:

                    // From API 30 the SIM picker is skipped. Slot 1's serial is forced to "404"
                    // and slot 2's cleared, so a number typed in the dialog saves "404" as "gsrn".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                        SharedPreferences.Editor editor = getSharedPreferences("cneaspref", MODE_PRIVATE).edit();
                        editor.putString("snsim1", "404");
                        editor.putString("snsim2", "");
                        editor.apply();

                        showUpdateNumberDialog("sim1");

                    } else {
                        showConfirmDialog("Choose your SIM Number");
                    }


                    break;

                case R.id.tvTerms:
                    startActivity(new Intent(RegisterActivity.this, TermActivity.class));

                    break;
            }
        }
    };

    /**
     * The socket belongs to the application object and is not closed here. Removing these handlers
     * stops replies from reaching a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister "API event" handlers
        apiClient.off("registration_status", registrationListener);
        apiClient.off("check_taken", checkTakenListener);
        apiClient.off("eventnamme");
    }

    /**
     * Tests web access in the background, then submits on the UI thread or shows an error dialog
     * whose OK closes the activity. The result is also stored in the hasInternet field.
     */
    class CheckInternetTask extends AsyncTask<String, Void, Boolean> {
        boolean hasInternet;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... voids) {
            hasInternet = hasInternetAccess(getApplicationContext());
            return hasInternet;
        }

        @Override
        protected void onPostExecute(Boolean hasInternet) {
            super.onPostExecute(hasInternet);
            // The field set in doInBackground always equals the value passed in here, so the check
            // matches either one.
            if (this.hasInternet) {
                submitRegistration();
            } else {
                // This text is not the fill-up message, so the error dialog's OK finishes the
                // activity.
                showErrorDialog(getString(R.string.no_internet) + " Register.");
            }
        }
    }

}
