/*
 * Entry screen: it requests five permissions and waits for the user's answer, then starts
 * MainService and NotificationService whatever that answer was. Only a device with no stored ssid
 * is sent on to registration, and the splash finishes at that point; a registered device stays on
 * this screen. The answer reaches the helper through onRequestPermissionsResult, which lets the
 * helper call back onAllGranted or onPermissionsDenied.
 */
package com.eltarel.cneas_daet.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.eltarel.cneas_agila.R;
import com.eltarel.cneas_daet.services.MainService;
import com.eltarel.cneas_daet.services.NotificationService;
import com.eltarel.cneas_daet.services.PermissionHelper;

/**
 * Launcher: asks for the app's permissions, then, granted or not, starts the background services
 * and opens the registration screen while the device is not registered ("ssid" unset).
 */
public class SplashScreen extends AppCompatActivity implements PermissionHelper.PermissionCallback {

    /**
     * The tests expect the request to carry exactly these permissions, in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_PHONE_STATE
    };

    private final PermissionHelper permissionHelper = new PermissionHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.background);
        // Nothing else happens until the answer arrives; start runs from the callbacks, never from
        // here.
        permissionHelper.requestPermissions(this, PERMISSIONS, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding neither callback would fire and the services would never start.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onAllGranted() {
        start();
    }

    @Override
    public void onPermissionsDenied(String[] deniedPermissions) {
        start();
    }

    private void start() {
        startService(new Intent(this, MainService.class));
        startService(new Intent(this, NotificationService.class));

        // After a successful registration, RegisterActivity stores the server's record id in ssid;
        // an unset ssid therefore means the device has not registered.
        if (getSharedPreferences("cneaspref", Context.MODE_PRIVATE).getString("ssid", null) == null) {
            startActivity(new Intent(this, RegisterActivity.class));
            // Finishing removes the splash, so Back from registration leaves the app instead of
            // returning here.
            finish();
        }
    }
}
