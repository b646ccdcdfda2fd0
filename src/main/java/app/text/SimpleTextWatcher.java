package app.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * An empty implementation of {@link TextWatcher} that can be extended to override only
 * the events desired for handling.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    /**
     * No-op.
     * @param s - unused
     */
    @Override public void afterTextChanged(Editable s) {

    }

    /**
     * No-op.
     * @param s     - unused
     * @param start - unused
     * @param count - unused
     * @param after - unused
     */
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Final no-op.
     * @param s       - unused
     * @param start   - unused
     * @param before  - unused
     * @param count   - unused
     */
    @Override public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
