/*
 * Applies a digit mask to an EditText as the user types: each change strips the text to its digits
 * and lays them over the pattern again, then puts the cursor at the end.
 */
package br.zalmemex.orbbus.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Máscara de digitação: cada '#' recebe um dígito e os demais caracteres são inseridos, por
 * exemplo "###.###.###-##" para CPF.
 */
public class Mask {

    public static String unmask(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    /**
     * The returned watcher is not attached here; the caller must add it to the same editText.
     */
    public static TextWatcher insert(final String mask, final EditText editText) {
        return new TextWatcher() {
            boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText below fires onTextChanged again; the flag makes that nested call return
                // at once.
                if (isUpdating) return;
                String digits = unmask(s.toString());
                StringBuilder masked = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    // Stops once the digits run out, so literals after the last digit are not
                    // added: with "###.###", "1234" gives "123.4" and "123" gives "123". Digits
                    // past the mask are dropped.
                    if (i >= digits.length()) break;
                    if (m == '#') {
                        masked.append(digits.charAt(i++));
                    } else {
                        masked.append(m);
                    }
                }
                isUpdating = true;
                editText.setText(masked.toString());
                editText.setSelection(masked.length());
                isUpdating = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}
