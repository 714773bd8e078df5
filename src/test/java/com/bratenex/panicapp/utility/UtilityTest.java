/*
 * Tests the mask watcher from `MaskEditUtil` on a real `EditText`, and the rule in
 * `Utils.isPhoneNumberValid` that only a fully masked mobile counts.
 */
package com.bratenex.panicapp.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mobile mask and the rule that a mobile is complete. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    /**
     * Each "#" is a digit slot (13 in all), and the other characters are literals that the mask
     * inserts.
     */
    private static final String MASK = "+## (##) #####-####";

    @Test
    public void maskShapesDigitsDropsExtrasAndLetsLiteralsBeDeleted() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.addTextChangedListener(MaskEditUtil.mask(field, MASK));
        field.setText("5511987654321");
        assertEquals("+55 (11) 98765-4321", field.getText().toString());
        // Once all 13 slots are filled, extra digits are dropped.
        field.append("99");
        assertEquals("+55 (11) 98765-4321", field.getText().toString());

        field.setText("551");
        assertEquals("+55 (1", field.getText().toString());
        // Deleting the "1" from "+55 (1" leaves the trailing literals " (", which are removed,
        // giving "+55". Deleting a digit then works normally.
        field.getText().delete(5, 6);
        assertEquals("+55", field.getText().toString());
        field.getText().delete(2, 3);
        assertEquals("+5", field.getText().toString());
    }

    @Test
    public void onlyACompleteMaskedMobileIsValid() {
        // One digit short, unmasked digits and the empty string are all rejected.
        assertTrue(Utils.isPhoneNumberValid("+55 (11) 98765-4321"));
        assertFalse(Utils.isPhoneNumberValid("+55 (11) 98765-432"));
        assertFalse(Utils.isPhoneNumberValid("5511987654321"));
        assertFalse(Utils.isPhoneNumberValid(""));
    }
}
