/*
 * Creates the app-wide socket.io client once, when the process starts, and hands the same instance
 * to every caller. It also formats the wall-clock timestamps sent with alerts and location
 * updates.
 */
package com.eltarel.cneas_daet;

import android.app.Application;

import com.eltarel.cneas_agila.R;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the one socket to the alert service's server that every screen and service shares. The
 * server's address is the "server_url" string resource.
 */
public class SenyasApplication extends Application {

    private Socket socket;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // IO.socket only builds the client from the URL; nothing here calls connect, so
            // callers connect it themselves.
            socket = IO.socket(getString(R.string.server_url));
        } catch (URISyntaxException e) {
            // A malformed server_url stops the app at start-up instead of leaving the socket null.
            throw new IllegalStateException(e);
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * The current local time, as sent with alerts and location updates.
     */
    public String getCurrentTime() {
        // A new formatter on each call, since SimpleDateFormat instances must not be shared
        // between threads; the result is 24-hour local time with seconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
