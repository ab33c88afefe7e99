/*
 * On each connectivity broadcast, checks the active network and reconnects the application's
 * shared socket if it is down.
 */
package com.eltarel.cneas_daet.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eltarel.cneas_daet.SenyasApplication;

import io.socket.client.Socket;

/**
 * Connects the shared socket again when the network comes back.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when the device has no active network, which is why the null test comes
        // first below.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Socket socket = ((SenyasApplication) context.getApplicationContext()).getSocket();
        // An already connected socket is skipped, so no second connection attempt is started on
        // it.
        if (activeNetwork != null && activeNetwork.isConnected() && !socket.connected()) {
            socket.connect();
        }
    }
}
