/*
 * A TextWatcher base whose subclasses implement only validate: it keeps the TextView given at
 * construction, reads that view's whole text after every edit and passes it to validate.
 */
package net.renvivex.android.anaara.validator;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Checks a TextView's text after every change through validate.
 */
public abstract class TextValidator implements TextWatcher {

    private final TextView textView;

    public TextValidator(TextView textView) {
        this.textView = textView;
    }

    public abstract void validate(TextView textView, String text);

    @Override
    public final void afterTextChanged(Editable s) {
        // Reads the stored view rather than the Editable s, so the watcher only makes sense on
        // that same view.
        String text = textView.getText().toString();
        validate(textView, text);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
