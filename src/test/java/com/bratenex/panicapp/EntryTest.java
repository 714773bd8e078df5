package com.bratenex.panicapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryTest extends AppTestCase {

    @Test
    public void withoutSessionTheEntryScreenOpens() {
        launch();
        assertEquals(R.id.StartFragment, screen());
        assertEquals(app.getString(R.string.something_wrong), ShadowToast.getTextOfLatestToast());
        click(R.id.button_login);
        assertEquals(R.id.LoginFragment, screen());
    }
}
