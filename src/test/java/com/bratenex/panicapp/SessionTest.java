/*
 * Covers signing in, password reset, the session check on launch, sign-out and the FAQ link,
 * against the stub server. Most tests register an account on the stub first and then drive the
 * screens. Results that depend on replies are waited for with await, because those replies arrive
 * from worker threads.
 */
package com.bratenex.panicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in and out, the session check, the FAQ link. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestCase {

    private void toLoginScreen() {
        // The account exists on the stub before launch, so the login screen can fetch its profile.
        register("colombia", "+55 (11) 91111-2222");
        launch();
        click(R.id.button_login);
    }

    @Test
    public void loginStoresTheProfileAndOpensTheMainScreen() throws Exception {
        toLoginScreen();
        // The spaces around the email are still accepted, since the login succeeds.
        type(R.id.email_login, " ana@example.org ");
        type(R.id.password_login, "secret1");
        click(R.id.button_send_login);
        await(() -> screen() == R.id.MainFragment);
        assertNotEquals("", stored("token"));
        assertEquals("Ana Souza", stored("fullname"));
        assertEquals("colombia", stored("country"));
        // This value was never sent at registration; it comes from the stub's reply to login.
        assertEquals("123", stored("central_phone_colombia"));
        assertEquals("+55 (11) 91111-2222", stored("emergency_contact1"));
        // The second contact, registered empty, is stored as "".
        assertEquals("", stored("emergency_contact2"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        toLoginScreen();
        type(R.id.email_login, "ana@example.org");
        // A password differing in one character is rejected, and the stub's message is shown as a
        // toast.
        type(R.id.password_login, "secret2");
        click(R.id.button_send_login);
        await(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.id.LoginFragment, screen());
    }

    @Test
    public void forgottenPasswordDialogReturnsToLogin() throws Exception {
        toLoginScreen();
        click(R.id.btn_forgot);
        type(R.id.mobile_reset_password, "5511987654321");
        click(R.id.button_send_reset_password);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        pressOk();
        assertEquals(R.id.LoginFragment, screen());

        click(R.id.btn_forgot);
        // An unknown mobile leaves the app on the reset screen and shows the stub's message.
        type(R.id.mobile_reset_password, "5511900000000");
        click(R.id.button_send_reset_password);
        await(() -> "No account has this mobile".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.id.ResetPasswordFragment, screen());

        // Going back before the reply comes (the server is held) leaves the login screen standing.
        type(R.id.mobile_reset_password, "5511987654321");
        Dialog progress;
        // The click and the back press both happen while the test holds the server. The dialog
        // read right after the click is the progress dialog of that request.
        synchronized (server) {
            click(R.id.button_send_reset_password);
            progress = ShadowDialog.getLatestDialog();
            click(R.id.button_back);
        }
        // Once the reply comes, the dialog is dismissed on the main thread. The test waits for
        // that, then checks that the late reply did not move away from the login screen.
        await(() -> !progress.isShowing());
        assertEquals(R.id.LoginFragment, screen());
    }

    @Test
    public void sessionCheckRefreshesTheProfile() throws Exception {
        // signIn stores only the token, so the profile is empty until launch runs the session
        // check.
        signIn("brazil", "");
        launch();
        // The name appears only once the check's reply is stored, which shows the profile was
        // refreshed from the stub.
        await(() -> stored("fullname").equals("Ana Souza"));
        assertEquals(R.id.MainFragment, screen());
        assertEquals("190", stored("central_phone_brazil"));
    }

    @Test
    public void unknownTokenEndsTheSession() throws Exception {
        // A token the stub never issued, placed in the file before launch.
        preferences().edit().putString("token", "expired").commit();
        launch();
        await(() -> screen() == R.id.StartFragment);
        assertEquals("Your session has ended", ShadowToast.getTextOfLatestToast());
        // The rejected token is removed, so the next launch does not repeat the check.
        assertEquals("", stored("token"));
    }

    @Test
    public void logoutClearsThePreferencesAndShowsTheEntryScreen() throws Exception {
        signIn("brazil", "");
        launch();
        await(() -> stored("fullname").equals("Ana Souza"));
        click(R.id.button_options);
        assertEquals(R.id.SettingsFragment, screen());
        click(R.id.button_logout);
        assertEquals(R.id.StartFragment, screen());
        // Everything is gone after sign-out, token and profile alike, not just the session.
        assertTrue(preferences().getAll().isEmpty());
    }

    @Test
    public void faqLinkOpensThePageOfTheStoredLanguage() {
        toLoginScreen();
        // The language is changed after launch and the link still follows it, so the code is read
        // at click time.
        preferences().edit().putString("language", "es").commit();
        click(R.id.faqTextView);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The language code "es" appears in the page path.
        assertEquals("https://vendor.example/es/app/#faq", intent.getDataString());
    }
}
