// Stand-in for the android-mask library (not served by the registry): only what this app calls.
package br.com.jansenfelipe.androidmask;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Rewrites the field's text after each change so its letters and digits follow the mask: each "#"
 * takes the next one, any other mask character is written as it stands.
 */
public class MaskEditTextChangedListener implements TextWatcher {

    final String mask;
    final EditText editText;
    boolean updating;

    public MaskEditTextChangedListener(String mask, EditText editText) {
        this.mask = mask;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (updating)
            return;

        String unmasked = s.toString().replaceAll("[^A-Za-z0-9]", "");
        StringBuilder masked = new StringBuilder();
        int i = 0;
        for (char m : mask.toCharArray()) {
            if (i >= unmasked.length())
                break;
            if (m == '#')
                masked.append(unmasked.charAt(i++));
            else
                masked.append(m);
        }

        updating = true;
        editText.setText(masked.toString());
        editText.setSelection(masked.length());
        updating = false;
    }
}
