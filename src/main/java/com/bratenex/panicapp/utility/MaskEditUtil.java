package com.bratenex.panicapp.utility;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shapes the digits typed into a field after a mask such as "+## (##) #####-####": each "#"
 * takes the next digit, other characters stand as written. Digits beyond the mask are dropped.
 */
public class MaskEditUtil {

    public static TextWatcher mask(final EditText editText, final String mask) {
        return new TextWatcher() {
            private boolean updating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (updating) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder masked = new StringBuilder();
                int next = 0;
                // A literal is written only before a digit, so deleting one backwards works.
                for (int i = 0; i < mask.length() && next < digits.length(); i++) {
                    masked.append(mask.charAt(i) == '#' ? digits.charAt(next++) : mask.charAt(i));
                }
                updating = true;
                editText.setText(masked);
                editText.setSelection(masked.length());
                updating = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}
