/*
 * Base class for the Robolectric tests. Each test gets a fresh stub API server, whose URL goes
 * into the panicapp.server property that Connection reads, so the app's requests reach the stub.
 * launch must run before the UI helpers, since it creates the service, registers its binder for
 * binding and builds the activity. Replies come from worker threads and are posted to the main
 * looper, so tests call await to run that looper until a condition holds. click and pressOk run it
 * after each tap.
 */
package com.bratenex.panicapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Starts the stub API server and the app as Android would: the location service is bound, the
 * activity launched; the helpers play a person's taps.
 */
public abstract class AppTestCase {

    protected ApiServer server;
    protected Application app;
    protected MainActivity activity;
    protected LocationUpdatesService service;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and server.url() reports which one was taken.
        server = new ApiServer(0);
        // Set before launch so that every request in the test is redirected. stopServer clears the
        // property so it cannot leak into the next test.
        System.setProperty("panicapp.server", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("panicapp.server");
    }

    protected MainActivity launch() {
        // setupService runs onCreate, so the location manager exists before anything binds.
        service = Robolectric.setupService(LocationUpdatesService.class);
        // Without this registration, the activity's bindService would deliver no binder and
        // mService would stay null.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the posted service connection and the start-up work of the first screen before the
        // test looks at it.
        idle();
        return activity;
    }

    /** Registers a user, Ana Souza, on the server. */
    protected void register(String country, String contact) {
        // The account is created on the stub directly, not through the app's screens, so sign-in
        // tests start with an existing user. The second contact is empty.
        server.answer("user_register", form("fullname", "Ana Souza", "email", "ana@example.org",
                "password", "secret1", "mobile", "+55 (11) 98765-4321", "language", "en",
                "country", country, "emergency_contact1", contact, "emergency_contact2", ""));
    }

    /** Registers a user and stores the token of a new session, as the login screen would. */
    protected void signIn(String country, String contact) {
        register(country, contact);
        JsonObject login = server.answer("login", form("email", "ana@example.org", "password", "secret1"));
        // commit writes synchronously, so the token is in the file before launch starts the
        // session check.
        preferences().edit()
                .putString("token", login.get("access_token").getAsString()).commit();
    }

    protected static Map<String, String> form(String... pairs) {
        Map<String, String> form = new HashMap<>();
        // Arguments are read as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    protected void idle() {
        // Runs the tasks already queued on the main looper, which Robolectric does not run on its
        // own in this mode.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds, as requests answer from their thread. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give about five seconds before the test fails. The looper is run
        // before each check, so a reply posted from a worker thread is delivered before the
        // condition is tested.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected void click(int id) {
        // Running the looper after the click lets navigation, toasts and dialogs from the handler
        // finish before the asserts.
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * No looper run here: setText updates the field at once, and the text is read when the next
     * button is clicked.
     */
    protected void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected int screen() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        // Returns the id of the current destination, for comparison with the R.id fragment ids.
        return host.getNavController().getCurrentDestination().getId();
    }

    protected String title() {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /** The preferences file that the app keeps everything in. */
    protected SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE, and the name must match AppPreference's file.
        return app.getSharedPreferences("bratenex.shapref", 0);
    }

    /** Presses OK on the dialog that shows. */
    protected void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the work started by the OK button, such as navigation, is finished
        // before the test checks it.
        idle();
    }

    protected String stored(String key) {
        // Returns "" for a missing key, matching AppPreference's getters.
        return preferences().getString(key, "");
    }
}
