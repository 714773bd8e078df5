/*
 * Robolectric tests that drive the SOS flow end to end against the in-process server. Each test
 * signs in with `signedIn`, presses buttons and feeds simulated GPS fixes. Shadows of the location
 * and SMS managers record the listeners and texts the app registers or sends. `afterTenSeconds`
 * advances the main looper so that delayed work runs. The assertions then read the activity's
 * views, the stored preferences and the alert kept on the server.
 */
package com.bratenex.panicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

import apiserver.ApiServer;

/** The SOS alert, its cancelling, and the settings. */
@RunWith(RobolectricTestRunner.class)
public class SosTest extends AppTestCase {

    /**
     * The shadow lets a test push fixes with `simulateLocation` and count the listeners that the
     * app currently has registered.
     */
    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * The shadow keeps only the last text sent through the default `SmsManager`, so tests clear it
     * and then check whether it is null.
     */
    private ShadowSmsManager texts() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * Clearing the SMS record after sign-in means later assertions see only texts sent during the
     * test itself. The permission is granted before launch so that the activity finds it at start.
     * The wait ends when the stored full name reads "Ana Souza", which the tests treat as the
     * signed-in data being in place.
     */
    private void signedIn(String country, String contact, boolean permitted) throws Exception {
        signIn(country, contact);
        texts().clearLastSentTextMessageParams();
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        launch();
        await(() -> stored("fullname").equals("Ana Souza"));
    }

    /**
     * Only VISIBLE counts as shown; GONE and INVISIBLE both give false.
     */
    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Moves the main looper's clock on by ten seconds, running every task posted with a delay up
     * to that point; this is how the tests reach the delayed text.
     */
    private void afterTenSeconds() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void sosCallsTracksAndTextsTheAlert() throws Exception {
        signedIn("brazil", "+55 (11) 91111-2222", true);
        click(R.id.button_sos);
        assertTrue(shows(R.id.button_cancel) && shows(R.id.button_call) && !shows(R.id.button_sos));
        assertTrue(preferences().getBoolean("sos_active", false));
        String guid = stored("guid");
        assertNotEquals("", guid);
        // Pressing SOS dials the Brazilian central number "190" as a tel: URI.
        assertEquals("tel:190", shadowOf(activity).getNextStartedActivity().getDataString());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5);
        location.setLongitude(-46.6);
        // The fix is what makes the app post the alert, so the test polls the server until the
        // alert under this guid exists. The server holds the latitude as the string "-23.5", and
        // the longitude is also kept in preferences.
        locations().simulateLocation(location);
        await(() -> server.alert(guid) != null);
        assertEquals("-23.5", server.alert(guid).get("latitude"));
        assertEquals("-46.6", stored("longitude"));

        // No text goes out before the delay. Afterwards it goes to the contact and carries the
        // name and the "latitude,longitude" pair.
        assertNull(texts().getLastSentTextMessageParams());
        afterTenSeconds();
        ShadowSmsManager.TextSmsParams text = texts().getLastSentTextMessageParams();
        assertEquals("+55 (11) 91111-2222", text.getDestinationAddress());
        assertTrue(text.getText().contains("Ana Souza") && text.getText().contains("-23.5,-46.6"));
    }

    @Test
    public void sendButtonTextsAtOnceAndNotAgainLater() throws Exception {
        // With an empty contact, the text goes to the Brazilian SMS centre number instead.
        signedIn("brazil", "", true);
        click(R.id.button_sos);
        click(R.id.button_call);
        assertEquals(ApiServer.SMS_PHONE_BRAZIL, texts().getLastSentTextMessageParams().getDestinationAddress());
        // The call button texts at once. After clearing and waiting ten seconds nothing new
        // appears, so the delayed send does not repeat.
        texts().clearLastSentTextMessageParams();
        afterTenSeconds();
        assertNull(texts().getLastSentTextMessageParams());
    }

    @Test
    public void colombiaUsesItsOwnNumbersAlsoAfterLeavingTheScreen() throws Exception {
        // A Colombian user gets "123" for the call and the Colombian SMS number for the text. The
        // text still arrives after the user leaves for the options screen and comes back.
        signedIn("colombia", "", true);
        click(R.id.button_sos);
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
        click(R.id.button_options);
        click(R.id.button_next_setting);
        await(() -> screen() == R.id.MainFragment);
        afterTenSeconds();
        assertEquals(ApiServer.SMS_PHONE_COLOMBIA, texts().getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void withoutPermissionItAsksAndStartsOnceGranted() throws Exception {
        // Without the permission, pressing SOS only requests it and registers no location
        // listener.
        signedIn("brazil", "", false);
        click(R.id.button_sos);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertTrue(locations().getLocationUpdateListeners().isEmpty());

        // The test grants the permission and calls the activity's result callback itself, standing
        // in for the user's answer. After that, exactly one location listener is registered.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, locations().getLocationUpdateListeners().size());
    }

    @Test
    public void cancelDisablesTheAlert() throws Exception {
        signedIn("brazil", "", true);
        click(R.id.button_sos);
        String guid = stored("guid");
        locations().simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        await(() -> server.alert(guid) != null);

        // Going to options and back keeps the active-alert state: cancel is shown and SOS is
        // hidden.
        click(R.id.button_options);
        click(R.id.button_back);
        assertTrue(shows(R.id.button_cancel) && !shows(R.id.button_sos));

        // Cancelling shows the "off" image and the back button, clears the flag and removes the
        // location listener. It also makes the server mark the alert inactive and stops the
        // pending text.
        click(R.id.button_cancel);
        assertTrue(shows(R.id.image_off) && shows(R.id.button_back_alert) && !shows(R.id.button_cancel));
        assertFalse(preferences().getBoolean("sos_active", true));
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
        await(() -> server.alert(guid).get("active").equals("false"));
        afterTenSeconds();
        assertNull(texts().getLastSentTextMessageParams());

        // Going back from the cancelled state restores the SOS button.
        click(R.id.button_back_alert);
        assertTrue(shows(R.id.button_sos) && !shows(R.id.image_off));
    }

    @Test
    public void settingsStoreTheServersAnswerAndSwitchTheLanguage() throws Exception {
        // The settings form opens with the name from the server's answer. Saving stores the new
        // values, records Spanish as "es" and resolves strings in Spanish from then on.
        signedIn("brazil", "", true);
        click(R.id.button_options);
        assertEquals("Ana Souza", ((TextView) activity.findViewById(R.id.fullname_setting)).getText().toString());
        type(R.id.fullname_setting, "Ana Lima");
        type(R.id.country_setting, activity.getString(R.string.colombia));
        type(R.id.language_setting, activity.getString(R.string.spanish));
        click(R.id.button_next_setting);
        await(() -> screen() == R.id.MainFragment);
        assertEquals("Ana Lima", stored("fullname"));
        assertEquals("colombia", stored("country"));
        assertEquals("es", stored("language"));
        assertEquals("Configuración", activity.getString(R.string.settings));
    }
}
