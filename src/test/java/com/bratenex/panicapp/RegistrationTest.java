/*
 * Walks the registration flow through the UI against the stub server: entry screen, language flag,
 * country, profile form, then emergency contacts and activation. toCountryScreen and
 * toContactsScreen replay the earlier steps, so each test starts on the screen it checks. The
 * results are read from the navigation destination, the toasts and the values left in the
 * preferences file.
 */
package com.bratenex.panicapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** From the entry screen to a registered account. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestCase {

    private void toCountryScreen() {
        launch();
        click(R.id.button_register);
        // The flag chosen here stores the language code "br" and switches the strings to
        // Portuguese, as the next test checks.
        click(R.id.br);
    }

    private void toContactsScreen() {
        toCountryScreen();
        type(R.id.country, activity.getString(R.string.brazil));
        click(R.id.button_next_country);
        type(R.id.fullname_register, "Ana Souza");
        type(R.id.email_register, "ana@example.org");
        // Only digits are typed, yet the stored value comes back masked, as
        // registerFormRefusesShortValuesAndStoresValidOnes shows.
        type(R.id.mobile_register, "5511987654321");
        type(R.id.password_register, "secret1");
        click(R.id.button_next_register);
    }

    @Test
    public void entryScreenOpensLoginAndLanguageChoice() {
        launch();
        assertEquals(R.id.StartFragment, screen());
        click(R.id.button_login);
        assertEquals(R.id.LoginFragment, screen());
        click(R.id.button_back);
        click(R.id.button_register);
        assertEquals(R.id.LanguageSettingFragment, screen());
    }

    @Test
    public void flagSwitchesTheLanguageAndStoresItsCode() {
        toCountryScreen();
        assertEquals(R.id.CountrySettingFragment, screen());
        // The Portuguese title shows that the locale changed immediately, without restarting the
        // activity.
        assertEquals("País", title());
        assertEquals("br", stored("language"));
    }

    @Test
    public void countryIsStoredAsItsKeyAndEmptyIsRefused() {
        toCountryScreen();
        // Submitting with no country shows a toast and stays on the screen.
        click(R.id.button_next_country);
        assertEquals("Selecione um país", ShadowToast.getTextOfLatestToast());
        // The displayed name with its accent is stored as the plain key "colombia", which is the
        // value the SMS code compares against.
        type(R.id.country, "Colômbia");
        click(R.id.button_next_country);
        assertEquals("colombia", stored("country"));
        assertEquals(R.id.RegisterFragment, screen());
    }

    @Test
    public void registerFormRefusesShortValuesAndStoresValidOnes() {
        toCountryScreen();
        type(R.id.country, "Brasil");
        click(R.id.button_next_country);
        // Records the toast count so that only the toasts from this one submit are counted.
        int toasts = ShadowToast.shownToastCount();
        type(R.id.fullname_register, "A");
        type(R.id.mobile_register, "551198765");
        type(R.id.password_register, "12345");
        click(R.id.button_next_register);
        // One press with three invalid fields shows three toasts, one per field. The 9-digit
        // mobile fails because it falls short of the 13 digits the mask needs.
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.enter_valid_fullname)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.enter_valid_mobile)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.enter_valid_password)));
        assertEquals(R.id.RegisterFragment, screen());

        type(R.id.fullname_register, "Ana Souza");
        type(R.id.mobile_register, "5511987654321");
        type(R.id.password_register, "secret1");
        click(R.id.button_next_register);
        assertEquals(R.id.CodeFragment, screen());
        // The 13 digits "5511987654321" fill the whole mask and give "+55 (11) 98765-4321".
        assertEquals("+55 (11) 98765-4321", stored("mobile"));
        assertEquals("secret1", stored("password"));
    }

    @Test
    public void registrationStoresTheServersCopyAndGoesOnToLogin() throws Exception {
        toContactsScreen();
        // Six digits fill only part of the mask, so the contact is refused and nothing is stored.
        type(R.id.optional_phone1_code, "551191");
        click(R.id.button_activation);
        assertEquals(activity.getString(R.string.enter_valid_mobile), ShadowToast.getTextOfLatestToast());
        assertEquals("", stored("emergency_contact1"));

        type(R.id.optional_phone1_code, "5511911112222");
        click(R.id.button_activation);
        // The success dialog appears only after the stub replies on a worker thread, hence the
        // await.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The user id, country and masked contact are stored when the stub's reply arrives; this
        // fresh stub's first account gets id "1".
        assertEquals("1", stored("user_id"));
        assertEquals("brazil", stored("country"));
        assertEquals("+55 (11) 91111-2222", stored("emergency_contact1"));

        pressOk();
        assertEquals(R.id.LoginFragment, screen());
    }

    @Test
    public void takenEmailShowsTheServersMessage() throws Exception {
        // The same email is registered first, so the app's own registration finds it taken.
        server.answer("user_register", form("email", "ana@example.org", "password", "x"));
        toContactsScreen();
        click(R.id.button_activation);
        await(() -> "This email is already registered".equals(ShadowToast.getTextOfLatestToast()));
        // On the failed reply the app stays on the contacts screen and only shows the stub's
        // message.
        assertEquals(R.id.CodeFragment, screen());
    }
}
