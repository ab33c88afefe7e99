/*
 * Static helpers the Robolectric tests share to play the device, the user and the operator around
 * the app. A launch is walked through by preparing identity and network, answering the permission
 * request, running the services the app started and following the screen it opened. Socket traffic
 * can be captured and the link dropped, and the server named by server_url is reached over HTTP to
 * read what it stored. await bridges the test thread with the app's main looper and its background
 * socket and HTTP threads. All state lives in Robolectric's application and in system properties,
 * so each test begins from newDevice.
 */
package com.eltarel.cneas_daet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.eltarel.cneas_agila.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Random;
import java.util.function.BooleanSupplier;

import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.parser.Packet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The device's and the operator's part in the tests: a fresh Android ID and a connected network,
 * as a real device has, waiting on the app's threads, and the stand-in server's HTTP side.
 */
public final class TestHost {

    private TestHost() {
    }

    public static SenyasApplication app() {
        // Robolectric builds the application class named in the manifest, so this cast holds only
        // while SenyasApplication is that class.
        return (SenyasApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Gives the device a new Android ID, so the stand-in sees a device it does not know, and a
     * connected Wi-Fi network. The internet probe goes through the stand-in. Returns the id's
     * digits, which the app sends as its imei.
     */
    public static String newDevice() {
        // Setting bit 60 keeps the top hex digit non-zero, so the id always has 16 hex digits.
        // Being random, it makes every test a new device to the server.
        String androidId = Long.toHexString(new Random().nextLong() | 1L << 60);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, so the app's connectivity checks and NetworkChangeReceiver
        // see a network until a test replaces it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        URL server = serverUrl("/");
        // Plain-HTTP requests made through Java's URL connections now use the server's host and
        // port as their proxy; HTTPS is not affected.
        System.setProperty("http.proxyHost", server.getHost());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Drops the hex letters, so an id beginning 1a2b3c keeps 123.
        return androidId.replaceAll("[a-z]", "");
    }

    /** The user's answer to the permissions the activity asks for, if it asks. */
    public static void answerPermissions(Activity activity, boolean allow) {
        // Returns quietly when no request was made, as with a screen that asks for nothing.
        if (shadowOf(activity).getLastRequestedPermission() == null) {
            return;
        }
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            // Granting in the shadow application makes later permission checks succeed; a denial
            // leaves them as they were.
            shadowOf(app()).grantPermissions(asked);
        }
        // Hands the answer straight to the activity, with the request code it used, as the system
        // dialog would.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
    }

    /** Runs the services the app asked to start, as the system would; returns their names. */
    public static List<String> runStartedServices() {
        List<String> started = new ArrayList<>();
        Intent service;
        // The queue is polled again after each run, so a service started by another service's
        // start also runs.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            started.add(service.getComponent().getClassName());
            // Each service gets create, then one start command with flags 0 and start id 1. It is
            // never destroyed here.
            Robolectric.buildService(classOf(service), service).create().startCommand(0, 1);
        }
        return started;
    }

    /** The class name of the next service the app asked to start, or null if it asked for none. */
    public static String nextStartedService() {
        // Takes the intent off the queue without running the service, so runStartedServices will
        // not see it again.
        Intent started = shadowOf(app()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    /** Starts the screen the activity opened, or returns null if it opened none. */
    public static Activity follow(Activity from) {
        Intent next;
        do {
            // Intents are consumed in order; the first one that names a component is the screen.
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && next.getComponent() == null); // the system's permission screen
        // setup takes the new screen through create, start and resume, so its views and first
        // dialogs exist on return.
        return next == null ? null : Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            // An unknown class name fails the test at once.
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Connects the app's shared socket, which must not be connected yet, and returns what it sends
     * from then on, across reconnects, as socket.io packets such as 2["rejoin","123"].
     */
    public static List<String> sentPackets() {
        // Copy-on-write, because socket.io's event thread adds entries while the test thread reads
        // them.
        List<String> sent = new CopyOnWriteArrayList<>();
        Socket socket = app().getSocket();
        // Every reconnect builds a new engine and opens the manager again, so hooking each manager
        // open keeps the capture going across reconnects. If the socket were already open, this
        // listener would miss the current engine, hence the precondition.
        socket.io().on(Manager.EVENT_OPEN, opened -> engine().on(io.socket.engineio.client.Socket.EVENT_PACKET_CREATE,
                args -> sent.add(String.valueOf(((Packet<?>) args[0]).data))));
        socket.connect();
        // Returns only after the handshake, so the first packets the test causes are captured.
        await(socket::connected);
        return sent;
    }

    /** The connection under the shared socket; closing it drops the link as a network fault would. */
    public static io.socket.engineio.client.Socket engine() {
        try {
            // Reads Manager's private engine field. Each reconnect puts a new engine there, so
            // callers must fetch it again after one.
            Field engine = Manager.class.getDeclaredField("engine");
            engine.setAccessible(true);
            return (io.socket.engineio.client.Socket) engine.get(app().getSocket().io());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) {
        // The 20000 ms deadline is checked after each try, which allows about 400 rounds of 50 ms
        // before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs queued main-thread work, such as posted broadcasts and callbacks, before each
            // check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            try {
                // Lets the socket and HTTP threads make progress between checks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** One HTTP call to the stand-in server; returns the body. */
    public static String server(String method, String path, String json) {
        try {
            // serverUrl resolves the path against server_url.
            HttpURLConnection connection = (HttpURLConnection) serverUrl(path).openConnection();
            connection.setRequestMethod(method);
            // A null json sends no body, as for GET.
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Error statuses are read from the error stream, so their body is returned instead of
            // an exception being thrown.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A refused connection or a failed read fails the test at once.
            throw new AssertionError("the stand-in server (stubs/) is not answering", e);
        }
    }

    /** The first record the stand-in keeps at the path (/registrations or /alerts) for this imei, or null. */
    public static JSONObject stored(String path, String imei) {
        try {
            // The answer must be a JSON array; a record without imei makes getString throw, which
            // fails the test.
            JSONArray records = new JSONArray(server("GET", path, null));
            for (int i = 0; i < records.length(); i++) {
                // A linear scan that returns only the first match, so any later duplicates are not
                // seen.
                if (records.getJSONObject(i).getString("imei").equals(imei)) {
                    return records.getJSONObject(i);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static URL serverUrl(String path) {
        try {
            // A path starting with a slash replaces the base URL's path, so /alerts lands at the
            // server root. MalformedURLException is an IOException, hence the catch.
            return new URL(new URL(app().getString(R.string.server_url)), path);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
